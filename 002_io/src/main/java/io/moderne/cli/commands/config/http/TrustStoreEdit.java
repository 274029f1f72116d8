/*
 * Grouping command edit with no run method of its own; picocli sends the call on to its file or
 * java-home subcommand, which does the work.
 */
package io.moderne.cli.commands.config.http;

import picocli.CommandLine.Command;

@Command(name = "edit",
        header = "Configures truststore options that will be used throughout the CLI.",
        description = "All subsequent commands will use these settings.",
        subcommands = { TrustStoreEditFromFile.class, TrustStoreEditFromJavaHome.class }
)
class TrustStoreEdit {
}
