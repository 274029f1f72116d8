/*
 * Maps each Java type to a canonical instance kept in the shared JavaTypeVariants. visit first
 * checks the final cache and the in-progress map, then tests each known variant with matches, and
 * otherwise lets the superclass visit the type and adds the result to its variant set. matches
 * compares plain fields by value and nested types by deduplicating the original's nested type and
 * requiring the very same object as the candidate's, so matching recurses back into visit.
 */
package io.moderne.serialization.postprocess;

import io.moderne.serialization.JavaTypeVariants;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.UnsafeJavaTypeVisitor;
import org.dorlerio.java.tree.JavaType;

// Replaces each JavaType with a structurally matching variant from the shared registry,
// registering a new copy when no existing variant matches
final class TypeVariantDeduplicator extends UnsafeJavaTypeVisitor<Integer> {
    /**
     * Final result per original, by identity; once set, later visits of that original return it
     * without any matching.
     */
    private final Map<JavaType, JavaType> copiedTypes = new IdentityHashMap<>();
    /**
     * Types currently being matched or visited, each mapped to the instance that references back
     * to it should resolve to; a cycle stops here instead of recursing forever.
     */
    private final Map<JavaType, JavaType> inProgressTypes = new IdentityHashMap<>();

    /**
     * Source of candidate variants per type, and the set variantsOf returns also receives each
     * newly created instance.
     */
    private final JavaTypeVariants variants;

    @Override
    public JavaType visit(@Nullable JavaType javaType, Integer p) {
        if (javaType == null) {
            return null;
        }
        JavaType copy = copiedTypes.get(javaType);
        if (copy != null) {
            return copy;
        }

        copy = inProgressTypes.get(javaType);
        if (copy != null) {
            return copy;
        }

        Set<JavaType> typeVariants = variants.variantsOf(javaType);

        // Try to match an existing variant.
        // To break cycles, the candidate variant is registered as in progress while matching,
        // so recursive references to this type resolve to the candidate.
        for (JavaType variant : new ArrayList<>(typeVariants)) {
            inProgressTypes.put(javaType, variant);
            if (matches(javaType, variant)) {
                // The in-progress entry is dropped before caching, so later lookups hit
                // copiedTypes and not the provisional map.
                inProgressTypes.remove(javaType);
                copiedTypes.put(javaType, variant);
                // Found it
                return variant;
            }
            // Removed after a failed candidate so the next one starts with its own entry.
            inProgressTypes.remove(javaType);
        }

        // Create a new instance and register it in the canonical variants registry
        inProgressTypes.put(javaType, javaType);
        copy = super.visit(javaType, p);
        inProgressTypes.remove(javaType);
        // Added to the variants so a structurally equal type visited later can match this result.
        typeVariants.add(copy);
        copiedTypes.put(javaType, copy);
        return copy;
    }

    private boolean matches(JavaType original, JavaType copy) {
        // Identical objects match at once without recursing.
        if (original == copy) {
            return true;
        }

        // Classes must be equal or one a subclass of the other, for example an Array never matches
        // a Method.
        boolean classOrSubs = original.getClass().isAssignableFrom(copy.getClass()) || copy.getClass().isAssignableFrom(original.getClass());
        if (!classOrSubs) {
            return false;
        }

        if (original instanceof JavaType.Array) {
            JavaType.Array typeA = (JavaType.Array) original;
            JavaType.Array typeB = (JavaType.Array) copy;
            return matchesVariant(typeA.getElemType(), typeB.getElemType());
        } else if (original instanceof JavaType.Class) {
            JavaType.Class typeA = (JavaType.Class) original;
            JavaType.Class typeB = (JavaType.Class) copy;
            // Scalar fields are compared by value, and each nested type must deduplicate to the
            // exact instance the candidate holds.
            return typeA.getFlagsBitMap() == typeB.getFlagsBitMap() &&
                    typeA.getFullyQualifiedName().equals(typeB.getFullyQualifiedName()) &&
                    typeA.getKind() == typeB.getKind() &&
                    matchesVariant(typeA.getOwningClass(), typeB.getOwningClass()) &&
                    matchesVariant(typeA.getSupertype(), typeB.getSupertype()) &&
                    matchesVariants(typeA.getInterfaces(), typeB.getInterfaces()) &&
                    matchesVariants(typeA.getMethods(), typeB.getMethods()) &&
                    matchesVariants(typeA.getMembers(), typeB.getMembers()) &&
                    matchesVariants(typeA.getAnnotations(), typeB.getAnnotations()) &&
                    matchesVariants(typeA.getTypeParameters(), typeB.getTypeParameters());
        } else if (original instanceof JavaType.GenericTypeVariable) {
            JavaType.GenericTypeVariable typeA = (JavaType.GenericTypeVariable) original;
            JavaType.GenericTypeVariable typeB = (JavaType.GenericTypeVariable) copy;
            // The bounds are compared in order through matchesVariants.
            return typeA.getName().equals(typeB.getName()) && typeA.getVariance() == typeB.getVariance() && matchesVariants(typeA.getBounds(), typeB.getBounds());
        } else if (original instanceof JavaType.Intersection) {
            JavaType.Intersection typeA = (JavaType.Intersection) original;
            JavaType.Intersection typeB = (JavaType.Intersection) copy;
            return matchesVariants(typeA.getBounds(), typeB.getBounds());
        } else if (original instanceof JavaType.Method) {
            JavaType.Method typeA = (JavaType.Method) original;
            JavaType.Method typeB = (JavaType.Method) copy;
            return typeA.getName().equals(typeB.getName()) &&
                    typeA.getFlagsBitMap() == typeB.getFlagsBitMap() &&
                    matchesVariants(typeA.getAnnotations(), typeB.getAnnotations()) &&
                    matchesVariants(typeA.getParameterTypes(), typeB.getParameterTypes()) &&
                    matchesVariant(typeA.getReturnType(), typeB.getReturnType()) &&
                    matchesVariants(typeA.getThrownExceptions(), typeB.getThrownExceptions()) &&
                    matchesVariant(typeA.getDeclaringType(), typeB.getDeclaringType());
        } else if (original instanceof JavaType.MultiCatch) {
            JavaType.MultiCatch typeA = (JavaType.MultiCatch) original;
            JavaType.MultiCatch typeB = (JavaType.MultiCatch) copy;
            // The throwable types are compared in order, so the same types in a different order do
            // not match.
            return matchesVariants(typeA.getThrowableTypes(), typeB.getThrowableTypes());
        } else if (original instanceof JavaType.Parameterized) {
            JavaType.Parameterized typeA = (JavaType.Parameterized) original;
            JavaType.Parameterized typeB = (JavaType.Parameterized) copy;
            // Both the base type and the type parameters must deduplicate to the candidate's exact
            // instances.
            return matchesVariant(typeA.getType(), typeB.getType()) &&
                    matchesVariants(typeA.getTypeParameters(), typeB.getTypeParameters());
        } else if (original instanceof JavaType.Variable) {
            JavaType.Variable typeA = (JavaType.Variable) original;
            JavaType.Variable typeB = (JavaType.Variable) copy;
            // The name, owner, type and annotations of the variable are all compared.
            return typeA.getName().equals(typeB.getName()) &&
                    matchesVariant(typeA.getOwner(), typeB.getOwner()) &&
                    matchesVariant(typeA.getType(), typeB.getType()) &&
                    matchesVariants(typeA.getAnnotations(), typeB.getAnnotations());
        }

        // Any other type of a compatible class matches
        return true;
    }

    /**
     * visit returns null for null, so two nulls match, while a null against a non-null fails. For
     * example, array element String matches only if visiting String yields the candidate's element
     * object itself.
     */
    private boolean matchesVariant(@Nullable JavaType original, @Nullable JavaType copy) {
        JavaType subcopy = visit(original, 0);
        return subcopy == copy;
    }

    /**
     * Order matters: [A, B] against [B', A'] fails even if A deduplicates to A' and B to B'.
     */
    private boolean matchesVariants(@Nullable List<? extends JavaType> original, @Nullable List<? extends JavaType> copy) {
        if (original == null && copy == null) {
            return true;
        }
        // One null list, or lists of different sizes, fail before any element is visited.
        if (original == null || copy == null || original.size() != copy.size()) {
            return false;
        }

        for (int i = 0; i < original.size(); i++) {
            JavaType subcopy = visit(original.get(i), 0);
            // Stops at the first mismatch, so later elements are not visited in this call.
            if (subcopy != copy.get(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The registry is the only state supplied from outside, and both identity maps start empty for
     * each instance.
     */
    public TypeVariantDeduplicator(JavaTypeVariants variants) {
        this.variants = variants;
    }
}
