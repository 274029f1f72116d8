/*
 * Stores one positional path as the trust store in the global configuration singleton.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import java.nio.file.Path;

import picocli.CommandLine;

@CommandLine.Command(name = "file",
        header = "Configures trust store to point to a file.")
class TrustStore$Edit$FromFile extends StandardCommand {
    @CommandLine.Parameters
    Path file;

    @Override
    public void run() {
        printStep("Configuring trust store");
        // picocli fills file before run is called, and this command passes the path on without
        // checking that it exists.
        GlobalConfiguration.getInstance().setTrustStore(file);
    }
}
