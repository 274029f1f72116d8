/*
 * Subcommand delete that prints a progress step and then asks the shared GlobalConfiguration
 * instance to remove the truststore setting.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine.Command;

@Command(name = "delete",
        header = "Removes truststore settings from global configuration.",
        description = "Truststore settings will no longer be used for HTTP requests.")
class TrustStoreDelete extends StandardCommand {
    @Override
    public void run() {
        printStep("Removing the configured truststore");

        // The edit and show commands obtain the configuration through the same getInstance() call,
        // so they all act on one configuration.
        GlobalConfiguration configuration = GlobalConfiguration.getInstance();
        configuration.removeTrustStore();
    }
}
