/*
 * Defines the picocli "maven" command group, which has no logic of its own and routes to its
 * MavenArguments and Settings subcommands.
 */
package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.commands.StandardCommand;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import picocli.CommandLine;

/**
 * The no-argument constructor lets picocli's default factory create the command, while
 * SuperBuilder also allows it to be built through a builder.
 */
@SuperBuilder
@NoArgsConstructor
@CommandLine.Command(name = "maven",
        header = "Configures Maven as it is used for LST production, resolving recipe dependencies, and when running recipes.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                MavenArguments.class,
                Settings.class,
        }
)
public class Maven extends StandardCommand {

}
