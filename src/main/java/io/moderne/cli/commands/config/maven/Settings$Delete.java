/*
 * Picocli "delete" subcommand that announces a step and then has the shared GlobalConfiguration
 * instance remove its Maven settings; it takes no options or arguments.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine;

@CommandLine.Command(name = "delete", header = "Removes the configured Maven settings.",
        description = "", descriptionHeading = " ")
class Settings$Delete extends StandardCommand {

    @Override
    public void run() {
        // This is printed before the removal, so the message appears even if the removal throws.
        printStep("Removing the configured Maven settings");
        // Removes the setting through the shared GlobalConfiguration instance.
        GlobalConfiguration.getInstance().removeMavenSettings();
    }
}
