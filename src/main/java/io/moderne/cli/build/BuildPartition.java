/*
 * Pairs a name, which may be null, with its build steps; Lombok generates the constructor and
 * accessors.
 */
package io.moderne.cli.build;

import io.moderne.cli.build.step.BuildStep;

import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public final class BuildPartition {
    @Nullable
    private final String name;

    private final List<BuildStep> buildSteps;
}
