/*
 * Picocli command that groups Gradle configuration; it declares no members of its own and only
 * exposes the Plugin subcommand.
 */
package io.moderne.cli.commands.config.gradle;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "gradle", header = "Configures Gradle as it is used to resolve recipe dependencies and when running recipes.",
        description = "", descriptionHeading = " ",
        subcommands = { Plugin.class })
public class Gradle extends StandardCommand {
}
