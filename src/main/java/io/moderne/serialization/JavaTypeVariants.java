package io.moderne.serialization;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.dorlerio.java.tree.JavaType;

/**
 * A registry of the distinct instances ("variants") seen for each type, shared by the files of
 * one write so that structurally equal types can be written as one instance.
 */
public final class JavaTypeVariants {
    private final Map<String, Set<JavaType>> variants = new HashMap<>();

    /**
     * The variants registered for types of the same kind and name. The returned set is the
     * registry's own, compares by identity, and may be added to.
     */
    public Set<JavaType> variantsOf(JavaType javaType) {
        return variants.computeIfAbsent(key(javaType), k -> Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static String key(JavaType javaType) {
        String name;
        if (javaType instanceof JavaType.FullyQualified) {
            name = ((JavaType.FullyQualified) javaType).getFullyQualifiedName();
        } else if (javaType instanceof JavaType.Method) {
            name = ((JavaType.Method) javaType).getName();
        } else if (javaType instanceof JavaType.Variable) {
            name = ((JavaType.Variable) javaType).getName();
        } else if (javaType instanceof JavaType.GenericTypeVariable) {
            name = ((JavaType.GenericTypeVariable) javaType).getName();
        } else {
            name = "";
        }
        return javaType.getClass().getName() + ":" + name;
    }
}
