/*
 * Picocli subcommand named delete whose run passes itself to a ProxyDeleteAction and runs it; the
 * removal of the proxy settings happens inside that action.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.actions.config.proxy.ProxyDeleteAction;
import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine.Command;

@Command(name = "delete",
        header = "Removes HTTP proxy settings from global configuration.",
        description = "Proxy settings will no longer be used for HTTP requests.")
public class Proxy$Delete extends StandardCommand {
    @Override
    public void run() {
        new ProxyDeleteAction(this).run();
    }
}
