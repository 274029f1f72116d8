/*
 * Configuration setting that holds a java.time Duration, stored in YAML as an ISO 8601 string such
 * as PT30M and kept within an inclusive minimum and maximum. Reading parses the stored text and
 * range-checks it, and saving range-checks the typed value again before the inherited YAML write.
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
        // The lambda uses the constructor parameters and not the fields, because the fields cannot
        // be used before super returns.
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

    /**
     * Values passed to set or setLocal never go through the parse lambda, so the range is checked
     * here as well; null means removal and is not checked.
     */
    @Override
    protected void save(@Nullable Duration value, Path configFile) {
        if (value != null) {
            validateDuration(propertyName, value, minValue, maxValue);
        }
        super.save(value, configFile);
    }

    /**
     * Both bounds are inclusive: with minimum PT1M and maximum PT1H, PT1H passes while PT59S and
     * PT61M fail.
     */
    private static void validateDuration(String name, Duration duration, Duration minValue, Duration maxValue) {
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
