/*
 * Defines the picocli "gradle" command group, which has no logic of its own and only routes to the
 * GradleArguments subcommand.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.commands.StandardCommand;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import picocli.CommandLine;

/**
 * The help text comes from the header alone, because the description is empty.
 */
@SuperBuilder
@NoArgsConstructor
@CommandLine.Command(name = "gradle",
        header = "Configures Gradle as it is used to resolve recipe dependencies and when running recipes.",
        description = "",
        descriptionHeading = " ",
        subcommands = GradleArguments.class
)
public class Gradle extends StandardCommand {

}
