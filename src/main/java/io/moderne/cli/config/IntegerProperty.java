/*
 * Stores an integer setting and checks, on both load and save, that it lies between a minimum and
 * a maximum, both inclusive.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

public class IntegerProperty extends ObjectProperty<Object, Integer> {
    private final String propertyName;
    private final int minValue;
    private final int maxValue;

    public IntegerProperty(String propertyName, int minValue, int maxValue) {
        // The raw value may be a Number, cut to int by intValue so 2.9 becomes 2, or a String that
        // is trimmed before parsing so " 42 " becomes 42; anything else is rejected. The bounds
        // are captured because this lambda is passed to the superclass constructor.
        super(propertyName, (name, value) -> {
            int parsed;
            if (value instanceof Number) {
                parsed = ((Number) value).intValue();
            } else if (value instanceof String) {
                try {
                    parsed = Integer.parseInt(((String) value).trim());
                } catch (NumberFormatException e) {
                    throw CommandException.builder(name + " is not a valid integer")
                            .cause(e)
                            .build();
                }
            } else {
                throw CommandException.builder(name + " must be a numeric value").build();
            }
            validate(name, parsed, minValue, maxValue);
            return parsed;
        }, value -> value);
        this.propertyName = propertyName;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    protected void save(@Nullable Integer value, Path configFile) {
        // A null value skips the range check.
        if (value != null) {
            validate(propertyName, value, minValue, maxValue);
        }
        super.save(value, configFile);
    }

    private static void validate(String name, int value, int min, int max) {
        if (value < min) {
            throw CommandException.builder(name + " must be " + min + " or greater")
                    .showStack(false)
                    .showCause(false)
                    .build();
        }
        if (value > max) {
            throw CommandException.builder(name + " must be " + max + " or less")
                    .showStack(false)
                    .showCause(false)
                    .build();
        }
    }
}
