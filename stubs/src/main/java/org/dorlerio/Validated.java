// Stand-in for the outside refactoring engine's Validated: a valid value or a list of failures, combined with or().
package org.dorlerio;

import lombok.Getter;
import org.dorlerio.internal.lang.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class Validated<T> {

    public static <T> Validated<T> valid(String property, @Nullable T value) {
        return new Valid<>(property, value);
    }

    public static <T> Validated<T> invalid(String property, @Nullable Object value, String message) {
        return new Invalid<>(property, value, message);
    }

    public static <T> Validated<T> test(String property, String message, @Nullable T value, Predicate<T> test) {
        return test.test(value) ? valid(property, value) : invalid(property, value, message);
    }

    public abstract boolean isValid();

    public boolean isInvalid() {
        return !isValid();
    }

    public abstract @Nullable T getValue();

    public abstract List<Invalid<T>> failures();

    /** The first valid of the two; when both are invalid, the failures of both. */
    public Validated<T> or(Validated<T> other) {
        if (isValid()) {
            return this;
        }
        if (other.isValid()) {
            return other;
        }
        List<Invalid<T>> all = new ArrayList<>(failures());
        all.addAll(other.failures());
        return new Failures<>(all);
    }

    @Getter
    private static final class Valid<T> extends Validated<T> {
        private final String property;
        private final @Nullable T value;

        Valid(String property, @Nullable T value) {
            this.property = property;
            this.value = value;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public List<Invalid<T>> failures() {
            return List.of();
        }
    }

    @Getter
    public static final class Invalid<T> extends Validated<T> {
        private final String property;
        private final @Nullable Object invalidValue;
        private final String message;

        Invalid(String property, @Nullable Object invalidValue, String message) {
            this.property = property;
            this.invalidValue = invalidValue;
            this.message = message;
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public @Nullable T getValue() {
            throw new IllegalStateException("Value is invalid: " + message);
        }

        @Override
        public List<Invalid<T>> failures() {
            return List.of(this);
        }
    }

    private static final class Failures<T> extends Validated<T> {
        private final List<Invalid<T>> failures;

        Failures(List<Invalid<T>> failures) {
            this.failures = List.copyOf(failures);
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public @Nullable T getValue() {
            throw new IllegalStateException("Value is invalid");
        }

        @Override
        public List<Invalid<T>> failures() {
            return failures;
        }
    }
}
