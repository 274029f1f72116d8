/*
 * Picocli maven group command with no members of its own, exposing the Plugin and Settings
 * subcommands for Maven configuration.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "maven", header = "Configures Maven as it is used to resolve recipe dependencies and when running recipes.",
        description = "", descriptionHeading = " ",
        subcommands = { Plugin.class, Settings.class })
public class Maven extends StandardCommand {
}
