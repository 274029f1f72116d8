/*
 * Stores a java.time.Duration as its ISO 8601 text and checks, on both load and save, that it lies
 * between a minimum and a maximum, both inclusive.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeParseException;

import org.jspecify.annotations.Nullable;

public class DurationProperty extends ObjectProperty<String, Duration> {
    private final String propertyName;
    private final Duration minValue;
    private final Duration maxValue;

    public DurationProperty(String propertyName, Duration minValue, Duration maxValue) {
        // The parser is a lambda handed to the superclass constructor, so it cannot use instance
        // fields; it captures the bounds and calls the static check instead. For example, PT30M
        // parses to 30 minutes and is then checked against minValue and maxValue.
        super(propertyName, (name, value) -> {
            try {
                Duration duration = Duration.parse(value);
                validateDuration(name, duration, minValue, maxValue);
                return duration;
            } catch (DateTimeParseException e) {
                throw CommandException.builder(name + " is not a valid ISO 8601 duration")
                        .cause(e)
                        .build();
            }
        }, Duration::toString);
        this.propertyName = propertyName;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Duration getMaxValue() {
        return maxValue;
    }

    /**
     * Rejects an out-of-range value before anything is written; a null value skips the check.
     */
    @Override
    protected void save(@Nullable Duration value, Path configFile) {
        if (value != null) {
            validateDuration(propertyName, value, minValue, maxValue);
        }
        super.save(value, configFile);
    }

    private static void validateDuration(String name, Duration duration, Duration minValue, Duration maxValue) {
        // compareTo makes the range inclusive, so a value equal to minValue or maxValue passes.
        if (duration.compareTo(minValue) < 0) {
            throw CommandException.builder(name + " must have a value " + minValue + " or greater")
                    .showStack(false)
                    .showCause(false)
                    .build();
        }
        if (duration.compareTo(maxValue) > 0) {
            throw CommandException.builder(name + " must have a value less than " + maxValue)
                    .showStack(false)
                    .showCause(false)
                    .build();
        }
    }
}
