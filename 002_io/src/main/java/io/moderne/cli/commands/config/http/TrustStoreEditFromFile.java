/*
 * Subcommand file that takes one positional path and stores it as given as the truststore in the
 * shared GlobalConfiguration, after printing a progress step.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import java.nio.file.Path;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "file",
        header = "Configures truststore to point to a file.",
        description = "All subsequent commands will use this truststore.")
class TrustStoreEditFromFile extends StandardCommand {
    /**
     * The single positional argument; picocli converts the command-line text into a Path.
     */
    @Parameters
    Path file;

    @Override
    public void run() {
        printStep("Configuring truststore");
        GlobalConfiguration.getInstance().setTrustStore(file);
    }
}
