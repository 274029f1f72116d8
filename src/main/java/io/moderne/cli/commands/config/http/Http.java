/*
 * Groups the proxy and trust store commands under http, so each of them is reached as a subcommand
 * of http.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "http",
        header = "Configures HTTP options that will be used throughout the CLI.",
        description = "All subsequent commands will use these settings.\n",
        subcommands = {
                Proxy.class,
                TrustStore.class
        }
)
public class Http extends StandardCommand {
}
