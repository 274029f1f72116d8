/*
 * Holds one build step's outcome as an immutable value, with Lombok generating the constructor,
 * getters, equality and string form from the five fields below.
 */
package io.moderne.cli.commands.build;

import io.moderne.cli.build.step.BuildStep;

import java.time.Duration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Immutable per-step result. Constructor parameters follow the field order.
 */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class BuildStepResult {
    @Getter
    BuildStep buildStep;
    /**
     * Lombok names this getter isSuccess() rather than getSuccess() because the field is a
     * primitive boolean.
     */
    @Getter
    boolean success;
    @Getter
    Duration time;
    @Getter
    int sourceFileCount;
    @Getter
    int parseErrorCount;
}
