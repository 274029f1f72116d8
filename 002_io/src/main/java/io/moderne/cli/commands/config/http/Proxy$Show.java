/*
 * Picocli subcommand named show whose run passes itself to a ProxyShowAction and runs it; reading
 * and printing the proxy settings happens there.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.actions.config.proxy.ProxyShowAction;
import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine.Command;

@Command(name = "show",
        header = "Displays the proxy settings from global configuration.",
        description = "Shows the currently configured proxy settings, if any.")
public class Proxy$Show extends StandardCommand {
    @Override
    public void run() {
        new ProxyShowAction(this).run();
    }
}
