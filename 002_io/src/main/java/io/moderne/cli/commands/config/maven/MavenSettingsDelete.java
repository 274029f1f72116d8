/*
 * Subcommand delete that prints a progress step and asks the shared GlobalConfiguration instance
 * to remove the Maven settings, with nothing printed afterwards.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine.Command;

@Command(name = "delete",
        header = "Removes the configured Maven settings.", description = "", descriptionHeading = " ")
class MavenSettingsDelete extends StandardCommand {
    @Override
    public void run() {
        printStep("Removing the configured Maven settings");
        GlobalConfiguration configuration = GlobalConfiguration.getInstance();
        configuration.removeMavenSettings();
    }
}
