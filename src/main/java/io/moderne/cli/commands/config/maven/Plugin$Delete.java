/*
 * Picocli delete subcommand that prints a step message, then asks the GlobalConfiguration
 * singleton to remove the stored Maven plugin version.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine;

@CommandLine.Command(name = "delete", header = "Removes the configured Maven plugin settings.")
class Plugin$Delete extends StandardCommand {

    @Override
    public void run() {
        printStep("Removing the configured Maven plugin version");
        GlobalConfiguration.getInstance().removeMavenPluginVersion();
    }
}
