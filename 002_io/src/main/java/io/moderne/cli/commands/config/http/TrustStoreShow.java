/*
 * Subcommand show that reads the truststore path from GlobalConfiguration and prints either a
 * notice that none is set or the path rendered through Links.link. Both messages go to the command
 * line's output stream rather than directly to System.out.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.cli.Links;

import java.nio.file.Path;

import picocli.CommandLine.Command;

@Command(name = "show",
        header = "Displays the truststore setting from global configuration.",
        description = "Shows the currently configured truststore setting, if any.")
class TrustStoreShow extends StandardCommand {
    @Override
    public void run() {
        printStep("Retrieving the configured truststore");
        Path trustStore = GlobalConfiguration.getInstance().getTrustStore();
        // A null path is treated as no truststore being configured.
        if (trustStore == null) {
            spec.commandLine().getOut().println("There is no currently configured truststore.");
        } else {
            spec.commandLine().getOut().println("The currently configured truststore is pointing to " + Links.link(trustStore));
        }
    }
}
