/*
 * Picocli "delete" subcommand that prints one progress step and then clears the Moderne tenant
 * held by the shared GlobalConfiguration singleton.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine;

@CommandLine.Command(name = "delete",
        header = "Removes the configured Moderne tenant.",
        description = "",
        descriptionHeading = " ")
class Moderne$Delete extends StandardCommand {
    @Override
    public void run() {
        printStep("Removing the configured Moderne tenant");
        // No confirmation is asked and no result is checked.
        GlobalConfiguration.getInstance().removeTenant();
    }
}
