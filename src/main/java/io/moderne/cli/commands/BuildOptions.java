/*
 * Gathers the picocli options that shape a build: which styles apply when recipes run, extra
 * build-tool arguments, a bazel rule, offline mode, and JVM selection and flags mixed in from
 * JavaOptions.
 */
package io.moderne.cli.commands;

import lombok.Getter;
import picocli.CommandLine;

/**
 * Options to configure how source code is built.
 */
public class BuildOptions {
    /**
     * Stays null when the option is omitted, which is the case the description says falls back to
     * autodetected style.
     */
    @CommandLine.Option(names = "--active-styles",
            description = "Comma separated list of the DorleRio style names (the name given in the" +
                          "`specs.dorlerio.org/v1beta/style` resource) that should be applied to the code whenever a recipe is run. " +
                          "If a style name isn't specified, DorleRio will autodetect the existing style and use that.")
    @Getter
    private String activeStyles;

    /**
     * As a mixin, JavaOptions' options and argument group are added directly to whichever command
     * includes these build options.
     */
    @CommandLine.Mixin
    @Getter
    private JavaOptions javaOptions;

    @CommandLine.Option(names = "--additional-build-args",
            description = "Additional arguments that are added to the Maven or Gradle build command.")
    @Getter
    private String additionalBuildArgs;

    @CommandLine.Option(names = "--bazel-rule",
            description = "Specifies a bazel rule expression.")
    @Getter
    private String bazelRule;

    /**
     * A primitive flag, so it reads false unless --offline is passed.
     */
    @Getter
    @CommandLine.Option(names = "--offline",
            description = "When an underlying build tool has an offline mode, enable it.")
    private boolean offline;
}
