/*
 * Picocli plugin group under the maven command; it declares no members and routes to the delete,
 * edit and show subcommands for the Maven plugin settings.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "plugin", header = "Configure the Maven plugin used to build LSTs.",
        description = "Allows you to control the Moderne LST Maven plugin used to build LSTs for Maven projects.",
        subcommands = { Plugin$Delete.class, Plugin$Edit.class, Plugin$Show.class })
public class Plugin extends StandardCommand {
}
