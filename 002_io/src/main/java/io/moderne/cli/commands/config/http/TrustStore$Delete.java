/*
 * Removes the trust store from the global configuration singleton, so later HTTP requests stop
 * using it; the step message is printed before the removal.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine;

@CommandLine.Command(name = "delete",
        header = "Removes trust store settings from global configuration.",
        description = "Trust store settings will no longer be used for HTTP requests.\n"
)
class TrustStore$Delete extends StandardCommand {

    @Override
    public void run() {
        printStep("Removing the configured trust store");
        GlobalConfiguration.getInstance().removeTrustStore();
    }
}
