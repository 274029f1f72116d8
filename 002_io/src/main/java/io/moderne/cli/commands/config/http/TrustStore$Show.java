/*
 * Prints the trust store path held in the global configuration, or a notice when none is set,
 * writing to the command line's output stream.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.cli.Links;

import java.nio.file.Path;

import picocli.CommandLine;

@CommandLine.Command(name = "show",
        header = "Displays the trust store setting from global configuration.",
        description = "Shows the currently configured trust store setting, if any.\n"
)
class TrustStore$Show extends StandardCommand {
    @Override
    public void run() {
        printStep("Retrieving the configured trust store");
        Path trustStore = GlobalConfiguration.getInstance().getTrustStore();
        // A null path from the configuration means no trust store is configured, so a plain notice
        // is printed instead of a link.
        if (trustStore == null) {
            spec.commandLine().getOut().println("There is no currently configured trust store.");
        } else {
            spec.commandLine().getOut().println(
                    "The currently configured trust store is pointing to " + Links.link(trustStore));
        }
    }
}
