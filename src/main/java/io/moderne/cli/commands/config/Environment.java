/*
 * Picocli "environment" parent command with no body of its own; it exists to expose
 * Environment$List as the environment list subcommand.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "environment",
        header = "The build environment that the CLI is running in.",
        description = "Will output information about the environment the CLI is running in (e.g., a local developer machine vs. Gitlab CI).",
        subcommands = {
                Environment$List.class
        }
)
public class Environment extends StandardCommand {
}
