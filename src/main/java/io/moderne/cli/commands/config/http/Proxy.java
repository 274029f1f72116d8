/*
 * Defines the "proxy" command group, which stores, prints and clears one global HttpProxy value
 * holding a host and an optional port. Edit builds the HttpProxy from its options. Show renders it
 * in bold through Jansi markup as either host or host:port. Delete removes the key.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.HttpProxy;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "proxy",
        header = "Configures HTTP proxy settings that will be used for every HTTP request.",
        description = "All subsequent commands will use these settings.",
        subcommands = {Proxy.Delete.class, Proxy.Edit.class, Proxy.Show.class})
public class Proxy extends StandardCommand {
    @CommandLine.Command(name = "edit",
            header = "Configures HTTP proxy settings that will be used for every HTTP request.",
            description = "All subsequent commands will use these settings.")
    public static class Edit extends GlobalConfigCommand {
        /**
         * required = true makes picocli reject edit without a host. Either alias sets the same
         * field.
         */
        @CommandLine.Option(names = {"--host", "--proxy-host"}, required = true)
        String host;

        /**
         * The field is a boxed Integer so that an omitted port stays null instead of 0. HttpProxy
         * receives that null.
         */
        @CommandLine.Option(names = {"--port", "--proxy-port"})
        @Nullable
        Integer port;

        @Override
        public void run() {
            log("Configuring HTTP proxy");
            set(ConfigKeys.httpProxy(), new HttpProxy(host, port));
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the proxy settings from global configuration.",
            description = "Shows the currently configured proxy settings, if any.")
    public static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            log("Retrieving the configured proxy settings");
            show(ConfigKeys.httpProxy(), "There is no currently configured proxy setting.",
                    proxy -> Ansi.ansi().render("Proxy setting is pointing to @|bold %s%s|@",
                            proxy.getHost(), proxy.getPort() == null ? "" : new StringBuilder(":")
                                    .append(proxy.getPort()).toString()));
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes HTTP proxy settings from global configuration.",
            description = "Proxy settings will no longer be used for HTTP requests.")
    public static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            log("Removing the configured HTTP proxy configuration");
            remove(ConfigKeys.httpProxy());
        }
    }
}
