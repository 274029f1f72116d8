// Stand-in for the outside refactoring engine's PathUtils: only the members this program calls.
package org.dorlerio;

public final class PathUtils {
    private PathUtils() {
    }

    public static String separatorsToUnix(String path) {
        return path.replace('\\', '/');
    }
}
