// Stand-in for the outside refactoring engine's UnsafeJavaTypeVisitor: only the members this program calls.
package org.dorlerio.java;

import java.util.List;
import java.util.function.IntFunction;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.internal.lang.Nullable;

/**
 * Visits the types a type refers to and writes the results back into the same instance with
 * {@code unsafeSet} (in place, hence "unsafe"). Subclasses override {@link #visit} and call
 * {@code super.visit} to descend.
 */
public class UnsafeJavaTypeVisitor<P> {

    public @Nullable JavaType visit(@Nullable JavaType javaType, P p) {
        if (javaType instanceof JavaType.Array) {
            JavaType.Array t = (JavaType.Array) javaType;
            t.unsafeSet(visit(t.getElemType(), p));
        } else if (javaType instanceof JavaType.Class) {
            JavaType.Class t = (JavaType.Class) javaType;
            t.unsafeSet(visitAll(t.getTypeParameters(), JavaType[]::new, p),
                    (JavaType.FullyQualified) visit(t.getSupertype(), p),
                    (JavaType.FullyQualified) visit(t.getOwningClass(), p),
                    visitAll(t.getAnnotations(), JavaType.FullyQualified[]::new, p),
                    visitAll(t.getInterfaces(), JavaType.FullyQualified[]::new, p),
                    visitAll(t.getMembers(), JavaType.Variable[]::new, p),
                    visitAll(t.getMethods(), JavaType.Method[]::new, p));
        } else if (javaType instanceof JavaType.Parameterized) {
            JavaType.Parameterized t = (JavaType.Parameterized) javaType;
            t.unsafeSet((JavaType.FullyQualified) visit(t.getType(), p), visitAll(t.getTypeParameters(), JavaType[]::new, p));
        } else if (javaType instanceof JavaType.GenericTypeVariable) {
            JavaType.GenericTypeVariable t = (JavaType.GenericTypeVariable) javaType;
            t.unsafeSet(t.getName(), t.getVariance(), visitAll(t.getBounds(), JavaType[]::new, p));
        } else if (javaType instanceof JavaType.Method) {
            JavaType.Method t = (JavaType.Method) javaType;
            t.unsafeSet((JavaType.FullyQualified) visit(t.getDeclaringType(), p), visit(t.getReturnType(), p),
                    visitAll(t.getParameterTypes(), JavaType[]::new, p),
                    visitAll(t.getThrownExceptions(), JavaType.FullyQualified[]::new, p),
                    visitAll(t.getAnnotations(), JavaType.FullyQualified[]::new, p));
        } else if (javaType instanceof JavaType.Variable) {
            JavaType.Variable t = (JavaType.Variable) javaType;
            t.unsafeSet(visit(t.getOwner(), p), visit(t.getType(), p), visitAll(t.getAnnotations(), JavaType.FullyQualified[]::new, p));
        } else if (javaType instanceof JavaType.MultiCatch) {
            JavaType.MultiCatch t = (JavaType.MultiCatch) javaType;
            t.unsafeSet(visitAll(t.getThrowableTypes(), JavaType[]::new, p));
        } else if (javaType instanceof JavaType.Intersection) {
            JavaType.Intersection t = (JavaType.Intersection) javaType;
            t.unsafeSet(visitAll(t.getBounds(), JavaType[]::new, p));
        }
        return javaType;
    }

    @SuppressWarnings("unchecked")
    private <T extends JavaType> T[] visitAll(List<T> types, IntFunction<T[]> newArray, P p) {
        T[] result = newArray.apply(types.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = (T) visit(types.get(i), p);
        }
        return result;
    }
}
