/*
 * Declares the picocli "java" command, which only groups the Jdk, JvmOptions and Version
 * subcommands and adds no members beyond StandardCommand. The forced no-argument constructor lets
 * picocli's default factory create it, while SuperBuilder allows builder construction.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.commands.StandardCommand;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import picocli.CommandLine;

@CommandLine.Command(
        name = "java",
        header = "Configures Java options used for building LSTs and running recipes.",
        description = "Must be configured before you can run the commands that involve non-standard Java configurations.",
        subcommands = {
                Jdk.class,
                JvmOptions.class,
                Version.class
        }
)
@SuperBuilder
@NoArgsConstructor(force = true)
public class Java extends StandardCommand {
}
