/*
 * Groups the trust store edit commands; it has no run logic, so picocli dispatches to either file
 * or java-home.
 */
package io.moderne.cli.commands.config.http;

import picocli.CommandLine;

@CommandLine.Command(name = "edit",
        header = "Configures trust store options that will be used throughout the CLI.",
        description = "All subsequent commands will use these settings.\n",
        subcommands = {
                TrustStore$Edit$FromFile.class,
                TrustStore$Edit$FromJavaHome.class
        }
)
class TrustStore$Edit {
}
