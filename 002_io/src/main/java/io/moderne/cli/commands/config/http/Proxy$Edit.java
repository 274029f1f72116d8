/*
 * Picocli subcommand named edit that takes a required proxy host and an optional port, then passes
 * itself, with those fields filled in by picocli, to a ProxyEditAction and runs it.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.actions.config.proxy.ProxyEditAction;
import io.moderne.cli.commands.StandardCommand;

import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "edit",
        header = "Configures HTTP proxy settings that will be used for every HTTP request.",
        description = "All subsequent commands will use these settings.")
public class Proxy$Edit extends StandardCommand {
    @Option(names = "--proxy-host", required = true)
    public String proxyHost;

    /**
     * Boxed and nullable, so leaving out --proxy-port leaves the field null rather than zero.
     */
    @Option(names = "--proxy-port")
    public @Nullable Integer proxyPort;

    @Override
    public void run() {
        new ProxyEditAction(this).run();
    }
}
