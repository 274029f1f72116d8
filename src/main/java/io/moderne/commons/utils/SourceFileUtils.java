/*
 * Builds a dotted type name from a class's simple name and those of its enclosing classes.
 */
package io.moderne.commons.utils;

public class SourceFileUtils {

    private SourceFileUtils() {
    }

    public static String getTypeName(Class<?> clazz) {
        StringBuilder simpleName = new StringBuilder(clazz.getSimpleName());
        // Walks outward one level per pass: for Outer.Mid.Inner it gives "Mid.Inner", then
        // "Outer.Mid.Inner". Non-member classes keep their bare simple name.
        while (clazz.isMemberClass()) {
            Class<?> enclosingClass = clazz.getEnclosingClass();
            simpleName.insert(0, enclosingClass.getSimpleName() + ".");
            clazz = clazz.getEnclosingClass();
        }
        return simpleName.toString();
    }

}
