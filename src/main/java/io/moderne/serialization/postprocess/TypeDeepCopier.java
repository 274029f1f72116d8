/*
 * Copies Java types through one visitor whose caches live as long as the instance. Tree types
 * arrive via visitType and classpath types via visitMarker, both through copyType, so a type
 * reachable both ways is copied once and shared. Each copy is built empty, registered in typeMap,
 * then filled with unsafeSet from recursively copied members, so cycles end in a cache hit.
 */
package io.moderne.serialization.postprocess;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import org.dorlerio.internal.ListUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;

/**
 * Deep-copies the JavaTypes of a tree. Each original type is copied once, keyed by identity,
 * so shared and recursive references point to the same copy. Equal types are not merged.
 */
public final class TypeDeepCopier extends JavaIsoVisitor<Integer> {
    /**
     * Maps each original to its copy and each copy to itself, so a copy met again is returned as
     * is rather than copied a second time.
     */
    private final Map<JavaType, JavaType> typeMap = new IdentityHashMap<>();
    /**
     * Keyed by identity, so two equal but distinct source sets each get their own copy.
     */
    private final Map<JavaSourceSet, JavaSourceSet> sourceSetMap = new IdentityHashMap<>();

    /**
     * Used as the computeIfAbsent mapping function, and it copies every classpath entry through
     * copyType, so those entries share typeMap with the tree's types.
     */
    @SuppressWarnings("unchecked")
    private final Function<JavaSourceSet, JavaSourceSet> classpathMapper = (sourceSet) -> sourceSet.withClasspath(ListUtils.map(sourceSet.getClasspath(), this::copyType));

    // Source sets are cached so that each one is copied only once
    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
        // Every marker other than a JavaSourceSet is returned unchanged.
        if (!(marker instanceof JavaSourceSet)) {
            return (M) marker;
        }

        JavaSourceSet original = (JavaSourceSet) marker;
        JavaSourceSet copy = sourceSetMap.computeIfAbsent(original, classpathMapper);
        return (M) copy;
    }

    @Override
    @Nullable
    public JavaType visitType(@Nullable JavaType javaType, Integer unused) {
        // Delegates to copyType so types reached from the tree and from classpaths share one
        // cache.
        return copyType(javaType);
    }

    private <T extends JavaType> T copyType(@Nullable T javaType) {
        // Null, shallow, primitive and unknown types are shared as is and never entered into
        // typeMap.
        if (javaType == null || javaType instanceof JavaType.ShallowClass || javaType instanceof JavaType.Primitive || javaType instanceof JavaType.Unknown) {
            return javaType;
        }

        // A hit covers both an original copied earlier and a copy itself, thanks to the
        // self-mapping.
        JavaType copy = typeMap.get(javaType);
        if (copy != null) {
            return (T) copy;
        }

        // Each copy is registered before its members are copied, so recursive references resolve to it.

        if (javaType instanceof JavaType.Array) {
            JavaType.Array original = (JavaType.Array) javaType;
            // The element type is left null here and set only after registration, so an array that
            // reaches itself resolves to arr.
            JavaType.Array arr = new JavaType.Array(null, null);
            typeMap.put(javaType, arr);
            typeMap.put(arr, arr);
            // For example, a Class A whose method m has declaring type A: copying A registers cls,
            // copying m registers its copy, and m's declaring type then hits typeMap and returns
            // cls.
            arr.unsafeSet(copyType(original.getElemType()));
            copy = arr;
        } else if (javaType instanceof JavaType.Class) {
            JavaType.Class original = (JavaType.Class) javaType;

            // Flags, name and kind are plain values passed directly, while every type-valued field
            // starts null and is filled by unsafeSet.
            JavaType.Class cls = new JavaType.Class(null,
                    original.getFlagsBitMap(),
                    original.getFullyQualifiedName(),
                    original.getKind(), null, null, null, null, null, null, null);
            typeMap.put(javaType, cls);
            typeMap.put(cls, cls);
            // For an empty list, toArray may return the shared empty constant, and copyTypes
            // writes nothing into a zero-length array, so the constants stay unchanged.
            cls.unsafeSet(
                    copyTypes(original.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)),
                    copyType(original.getSupertype()),
                    copyType(original.getOwningClass()),
                    copyTypes(original.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                    copyTypes(original.getInterfaces().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                    copyTypes(original.getMembers().toArray(JavaType.EMPTY_VARIABLE_ARRAY)),
                    copyTypes(original.getMethods().toArray(JavaType.EMPTY_METHOD_ARRAY)));
            copy = cls;
        } else if (javaType instanceof JavaType.GenericTypeVariable) {
            JavaType.GenericTypeVariable original = (JavaType.GenericTypeVariable) javaType;
            // Name and variance are copied now, and the bounds, which may refer back to this
            // variable, are filled in afterwards.
            JavaType.GenericTypeVariable genericTypeVariable = new JavaType.GenericTypeVariable(null,
                    original.getName(),
                    original.getVariance(), null);
            typeMap.put(javaType, genericTypeVariable);
            typeMap.put(genericTypeVariable, genericTypeVariable);
            // Name and variance are passed again because unsafeSet takes them together with the
            // copied bounds.
            genericTypeVariable.unsafeSet(original.getName(), original.getVariance(), copyTypes(original.getBounds().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
            copy = genericTypeVariable;
        } else if (javaType instanceof JavaType.Intersection) {
            JavaType.Intersection original = (JavaType.Intersection) javaType;

            // Bounds start null and are copied only after registration, since a bound may refer
            // back to this intersection.
            JavaType.Intersection intersection = new JavaType.Intersection(null);
            typeMap.put(javaType, intersection);
            typeMap.put(intersection, intersection);
            intersection.unsafeSet(copyTypes(original.getBounds().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
            copy = intersection;
        } else if (javaType instanceof JavaType.Method) {
            JavaType.Method original = (JavaType.Method) javaType;
            // Parameter names and the default value are reused directly, and only the type-valued
            // fields are copied later.
            JavaType.Method method = new JavaType.Method(null,
                    original.getFlagsBitMap(),
                    null,
                    original.getName(),
                    null,
                    original.getParameterNames(),
                    null,
                    null,
                    null,
                    original.getDefaultValue());
            typeMap.put(javaType, method);
            typeMap.put(method, method);
            method.unsafeSet(
                    copyType(original.getDeclaringType()),
                    copyType(original.getReturnType()),
                    copyTypes(original.getParameterTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)),
                    copyTypes(original.getThrownExceptions().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                    copyTypes(original.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)));
            copy = method;
        } else if (javaType instanceof JavaType.MultiCatch) {
            JavaType.MultiCatch original = (JavaType.MultiCatch) javaType;
            // Registered before copying the throwable types, as in the other branches.
            JavaType.MultiCatch multiCatch = new JavaType.MultiCatch(null);
            typeMap.put(javaType, multiCatch);
            typeMap.put(multiCatch, multiCatch);
            multiCatch.unsafeSet(copyTypes(original.getThrowableTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
            copy = multiCatch;
        } else if (javaType instanceof JavaType.Parameterized) {
            JavaType.Parameterized original = (JavaType.Parameterized) javaType;
            // The base type and type parameters are both copied after registration, so a parameter
            // that refers back to this type resolves to parameterized.
            JavaType.Parameterized parameterized = new JavaType.Parameterized(null, null, null);
            typeMap.put(javaType, parameterized);
            typeMap.put(parameterized, parameterized);
            parameterized.unsafeSet(
                    copyType(original.getType()),
                    copyTypes(original.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
            copy = parameterized;
        } else if (javaType instanceof JavaType.Variable) {
            JavaType.Variable original = (JavaType.Variable) javaType;
            // Flags and name are taken directly, while owner, type and annotations are filled
            // after registration.
            JavaType.Variable variable = new JavaType.Variable(null,
                    original.getFlagsBitMap(),
                    original.getName(),
                    null,
                    null, null);
            typeMap.put(javaType, variable);
            typeMap.put(variable, variable);
            variable.unsafeSet(
                    copyType(original.getOwner()),
                    copyType(original.getType()),
                    copyTypes(original.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)));
            copy = variable;
        }

        return (T) copy;
    }

    /**
     * Overwrites each entry in place with its copy and returns the same array it was given.
     */
    private <T extends JavaType> T[] copyTypes(T[] oldArray) {
        for (int i = 0; i < oldArray.length; i++) {
            oldArray[i] = copyType(oldArray[i]);
        }
        return oldArray;
    }
}
