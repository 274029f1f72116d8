/*
 * Picocli plugin group under the gradle command; it declares no members and routes to the delete,
 * edit and show subcommands for the Gradle plugin settings.
 */
package io.moderne.cli.commands.config.gradle;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "plugin", header = "Configure the Gradle plugin used to build LSTs.",
        description = "Allows you to control the Moderne LST Gradle plugin used to build LSTs for Gradle projects.",
        subcommands = { Plugin$Delete.class, Plugin$Edit.class, Plugin$Show.class })
public class Plugin extends StandardCommand {
}
