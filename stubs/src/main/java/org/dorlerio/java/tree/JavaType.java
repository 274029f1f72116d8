// Stand-in for the outside refactoring engine's JavaType: only the members this program calls.
package org.dorlerio.java.tree;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.dorlerio.internal.lang.Nullable;

/**
 * Type attribution of Java trees. The stand-in parser attributes nothing, so these only hold what
 * they are given; {@code unsafeSet} fills in the type references of an instance after it exists
 * (needed to build cyclic type graphs).
 */
public interface JavaType {
    JavaType[] EMPTY_JAVA_TYPE_ARRAY = new JavaType[0];
    FullyQualified[] EMPTY_FULLY_QUALIFIED_ARRAY = new FullyQualified[0];
    Method[] EMPTY_METHOD_ARRAY = new Method[0];
    Variable[] EMPTY_VARIABLE_ARRAY = new Variable[0];

    private static <T> List<T> list(T @Nullable [] array) {
        return array == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(array));
    }

    abstract class FullyQualified implements JavaType {
        public abstract String getFullyQualifiedName();

        public enum Kind {
            Class, Enum, Interface, Annotation, Record
        }
    }

    class Class extends FullyQualified {
        private final @Nullable Integer managedReference;
        private final long flagsBitMap;
        private final String fullyQualifiedName;
        private final Kind kind;
        private JavaType @Nullable [] typeParameters;
        private @Nullable FullyQualified supertype;
        private @Nullable FullyQualified owningClass;
        private FullyQualified @Nullable [] annotations;
        private FullyQualified @Nullable [] interfaces;
        private Variable @Nullable [] members;
        private Method @Nullable [] methods;

        public Class(@Nullable Integer managedReference, long flagsBitMap, String fullyQualifiedName, Kind kind,
                     JavaType @Nullable [] typeParameters, @Nullable FullyQualified supertype, @Nullable FullyQualified owningClass,
                     FullyQualified @Nullable [] annotations, FullyQualified @Nullable [] interfaces,
                     Variable @Nullable [] members, Method @Nullable [] methods) {
            this.managedReference = managedReference;
            this.flagsBitMap = flagsBitMap;
            this.fullyQualifiedName = fullyQualifiedName;
            this.kind = kind;
            unsafeSet(typeParameters, supertype, owningClass, annotations, interfaces, members, methods);
        }

        public void unsafeSet(JavaType @Nullable [] typeParameters, @Nullable FullyQualified supertype, @Nullable FullyQualified owningClass,
                              FullyQualified @Nullable [] annotations, FullyQualified @Nullable [] interfaces,
                              Variable @Nullable [] members, Method @Nullable [] methods) {
            this.typeParameters = typeParameters;
            this.supertype = supertype;
            this.owningClass = owningClass;
            this.annotations = annotations;
            this.interfaces = interfaces;
            this.members = members;
            this.methods = methods;
        }

        public long getFlagsBitMap() {
            return flagsBitMap;
        }

        @Override
        public String getFullyQualifiedName() {
            return fullyQualifiedName;
        }

        public Kind getKind() {
            return kind;
        }

        public List<JavaType> getTypeParameters() {
            return list(typeParameters);
        }

        public @Nullable FullyQualified getSupertype() {
            return supertype;
        }

        public @Nullable FullyQualified getOwningClass() {
            return owningClass;
        }

        public List<FullyQualified> getAnnotations() {
            return list(annotations);
        }

        public List<FullyQualified> getInterfaces() {
            return list(interfaces);
        }

        public List<Variable> getMembers() {
            return list(members);
        }

        public List<Method> getMethods() {
            return list(methods);
        }

        @Override
        public String toString() {
            return fullyQualifiedName;
        }
    }

    /** A class known by name only. */
    class ShallowClass extends Class {
        public ShallowClass(String fullyQualifiedName) {
            super(null, 1, fullyQualifiedName, Kind.Class, null, null, null, null, null, null, null);
        }
    }

    class Parameterized extends FullyQualified {
        private final @Nullable Integer managedReference;
        private @Nullable FullyQualified type;
        private JavaType @Nullable [] typeParameters;

        public Parameterized(@Nullable Integer managedReference, @Nullable FullyQualified type, JavaType @Nullable [] typeParameters) {
            this.managedReference = managedReference;
            unsafeSet(type, typeParameters);
        }

        public void unsafeSet(@Nullable FullyQualified type, JavaType @Nullable [] typeParameters) {
            this.type = type;
            this.typeParameters = typeParameters;
        }

        public @Nullable FullyQualified getType() {
            return type;
        }

        public List<JavaType> getTypeParameters() {
            return list(typeParameters);
        }

        @Override
        public String getFullyQualifiedName() {
            return type == null ? "" : type.getFullyQualifiedName();
        }
    }

    class GenericTypeVariable implements JavaType {
        private final @Nullable Integer managedReference;
        private String name;
        private Variance variance;
        private JavaType @Nullable [] bounds;

        public GenericTypeVariable(@Nullable Integer managedReference, String name, Variance variance, JavaType @Nullable [] bounds) {
            this.managedReference = managedReference;
            unsafeSet(name, variance, bounds);
        }

        public void unsafeSet(String name, Variance variance, JavaType @Nullable [] bounds) {
            this.name = name;
            this.variance = variance;
            this.bounds = bounds;
        }

        public String getName() {
            return name;
        }

        public Variance getVariance() {
            return variance;
        }

        public List<JavaType> getBounds() {
            return list(bounds);
        }

        public enum Variance {
            COVARIANT, CONTRAVARIANT, INVARIANT
        }
    }

    class Array implements JavaType {
        private final @Nullable Integer managedReference;
        private @Nullable JavaType elemType;

        public Array(@Nullable Integer managedReference, @Nullable JavaType elemType) {
            this.managedReference = managedReference;
            this.elemType = elemType;
        }

        public void unsafeSet(@Nullable JavaType elemType) {
            this.elemType = elemType;
        }

        public @Nullable JavaType getElemType() {
            return elemType;
        }
    }

    enum Primitive implements JavaType {
        Boolean, Byte, Char, Double, Float, Int, Long, Short, Void, String, None, Null
    }

    class Method implements JavaType {
        private final @Nullable Integer managedReference;
        private final long flagsBitMap;
        private final String name;
        private final @Nullable List<String> parameterNames;
        private final @Nullable List<String> defaultValue;
        private @Nullable FullyQualified declaringType;
        private @Nullable JavaType returnType;
        private JavaType @Nullable [] parameterTypes;
        private FullyQualified @Nullable [] thrownExceptions;
        private FullyQualified @Nullable [] annotations;

        public Method(@Nullable Integer managedReference, long flagsBitMap, @Nullable FullyQualified declaringType, String name,
                      @Nullable JavaType returnType, @Nullable List<String> parameterNames, JavaType @Nullable [] parameterTypes,
                      FullyQualified @Nullable [] thrownExceptions, FullyQualified @Nullable [] annotations,
                      @Nullable List<String> defaultValue) {
            this.managedReference = managedReference;
            this.flagsBitMap = flagsBitMap;
            this.name = name;
            this.parameterNames = parameterNames;
            this.defaultValue = defaultValue;
            unsafeSet(declaringType, returnType, parameterTypes, thrownExceptions, annotations);
        }

        public void unsafeSet(@Nullable FullyQualified declaringType, @Nullable JavaType returnType, JavaType @Nullable [] parameterTypes,
                              FullyQualified @Nullable [] thrownExceptions, FullyQualified @Nullable [] annotations) {
            this.declaringType = declaringType;
            this.returnType = returnType;
            this.parameterTypes = parameterTypes;
            this.thrownExceptions = thrownExceptions;
            this.annotations = annotations;
        }

        public long getFlagsBitMap() {
            return flagsBitMap;
        }

        public String getName() {
            return name;
        }

        public List<String> getParameterNames() {
            return parameterNames == null ? Collections.emptyList() : parameterNames;
        }

        public @Nullable List<String> getDefaultValue() {
            return defaultValue;
        }

        public @Nullable FullyQualified getDeclaringType() {
            return declaringType;
        }

        public @Nullable JavaType getReturnType() {
            return returnType;
        }

        public List<JavaType> getParameterTypes() {
            return list(parameterTypes);
        }

        public List<FullyQualified> getThrownExceptions() {
            return list(thrownExceptions);
        }

        public List<FullyQualified> getAnnotations() {
            return list(annotations);
        }
    }

    class Variable implements JavaType {
        private final @Nullable Integer managedReference;
        private final long flagsBitMap;
        private final String name;
        private @Nullable JavaType owner;
        private @Nullable JavaType type;
        private FullyQualified @Nullable [] annotations;

        public Variable(@Nullable Integer managedReference, long flagsBitMap, String name, @Nullable JavaType owner,
                        @Nullable JavaType type, FullyQualified @Nullable [] annotations) {
            this.managedReference = managedReference;
            this.flagsBitMap = flagsBitMap;
            this.name = name;
            unsafeSet(owner, type, annotations);
        }

        public void unsafeSet(@Nullable JavaType owner, @Nullable JavaType type, FullyQualified @Nullable [] annotations) {
            this.owner = owner;
            this.type = type;
            this.annotations = annotations;
        }

        public long getFlagsBitMap() {
            return flagsBitMap;
        }

        public String getName() {
            return name;
        }

        public @Nullable JavaType getOwner() {
            return owner;
        }

        public @Nullable JavaType getType() {
            return type;
        }

        public List<FullyQualified> getAnnotations() {
            return list(annotations);
        }
    }

    class MultiCatch implements JavaType {
        private JavaType @Nullable [] throwableTypes;

        public MultiCatch(JavaType @Nullable [] throwableTypes) {
            this.throwableTypes = throwableTypes;
        }

        public void unsafeSet(JavaType @Nullable [] throwableTypes) {
            this.throwableTypes = throwableTypes;
        }

        public List<JavaType> getThrowableTypes() {
            return list(throwableTypes);
        }
    }

    class Intersection implements JavaType {
        private JavaType @Nullable [] bounds;

        public Intersection(JavaType @Nullable [] bounds) {
            this.bounds = bounds;
        }

        public void unsafeSet(JavaType @Nullable [] bounds) {
            this.bounds = bounds;
        }

        public List<JavaType> getBounds() {
            return list(bounds);
        }
    }

    /** A type that could not be attributed. */
    final class Unknown extends FullyQualified {
        @Override
        public String getFullyQualifiedName() {
            return "<unknown>";
        }
    }
}
