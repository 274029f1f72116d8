/*
 * Defines the picocli `moderne` command group for setting, clearing and showing the Moderne tenant
 * that later commands talk to. Every subcommand works on the value returned by a.b() and hands it
 * to perform or consumePerformedInstance from ConfigCommand. Edit builds a Tenant from the UI URL,
 * an optional API URL, a token and an SSL flag. It checks that Tenant with a live GraphQL query
 * before storing it and reports failures as CommandExceptions carrying a shared hint. Local stores
 * a fixed localhost tenant without any such check.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.utils.HttpUtils;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.fusesource.jansi.Ansi;
import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "moderne",
        optionListHeading = "@|bold,underline Options|@:%n%n",
        header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.",
        description = "All subsequent commands will use this Moderne tenant.",
        parameterListHeading = "%n",
        subcommands = {
                Moderne.Delete.class,
                Moderne.Edit.class,
                Moderne.Local.class,
                Moderne.Show.class
        })
@SuperBuilder
@NoArgsConstructor
public class Moderne extends StandardCommand {

    @CommandLine.Command(name = "delete",
            header = "Removes the configured Moderne tenant.",
            description = "",
            descriptionHeading = " ")
    @SuperBuilder
    @NoArgsConstructor
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            out("Removing the configured Moderne tenant");
            // perform gets only a.b() here, with no new value, unlike Edit and Local.
            perform(a.b());
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the Moderne tenant configuration.",
            description = "",
            descriptionHeading = " ")
    @SuperBuilder
    @NoArgsConstructor
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            out("Retrieving the configured Moderne tenant");
            // The first call supplies the message shown when no tenant is set. The second call
            // passes an empty string instead of repeating it, and only adds the SSL line.
            consumePerformedInstance(a.b(),
                    "There is no currently configured Moderne tenant.",
                    tenant -> Ansi.ansi().render(String.format("API calls to Moderne will be directed to @|bold %s|@", tenant.getHost())));
            consumePerformedInstance(a.b(),
                    "",
                    tenant -> Ansi.ansi().render(String.format("SSL certificate validation is %s.", tenant.isSkipSsl() ? "disabled" : "enabled")));
        }
    }

    @CommandLine.Command(name = "edit",
            header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.",
            description = "All subsequent commands will use this Moderne tenant.")
    @SuperBuilder
    @NoArgsConstructor
    public static class Edit extends ConfigCommand {

        /**
         * Rendered once when the class loads and attached to every failure verifyTenant reports.
         * It tells users who only build or publish LSTs that this step can be dropped.
         */
        private static final String hint = Ansi.ansi()
                .render("If using the CLI only to build/publish LSTs, tenant configuration is not required. Remove the @|bold mod config moderne|@ step.")
                .toString();

        @CommandLine.Parameters(index = "0", description = "The URL of the Moderne UI.")
        URL host;

        /**
         * Optional, so it reaches Tenant as null when --api is omitted.
         */
        @CommandLine.Option(names = "--api", description = "The URL of the tenant API gateway.")
        @Nullable
        URL apiHost;

        @CommandLine.Option(names = "--token", description = "The Moderne personal access token to use.", required = true)
        String apiToken;

        @CommandLine.Option(names = "--skip-ssl", description = "If this parameter is included, SSL verification will be skipped.", defaultValue = "false")
        boolean skipSsl;

        @Override
        public void run() {
            spec.commandLine().getOut().println(
                    Ansi.ansi()
                            .bold()
                            .a(String.format("> Configuring tenant %s", host))
                            .boldOff()
            );
            // verifyTenant runs first, so the query against the tenant happens before perform
            // receives the Tenant.
            perform(a.b(), verifyTenant(new Tenant(host, apiHost, apiToken, skipSsl)));
        }

        private Tenant verifyTenant(Tenant tenant) {
            // Called before the request is made so the skipSsl choice is in place for the
            // verification call.
            HttpUtils.maybeSkipSsl(skipSsl);

            // Retrieve the access tokens to check that the token is accepted and the tenant is reachable
            String query = "query {\n" +
                           "  accessTokens {\n" +
                           "    id\n" +
                           "    description\n" +
                           "    created\n" +
                           "  }\n" +
                           "}";
            try {
                // Sends the query with an empty second argument, using the new Tenant's host and
                // token. A null or empty result counts as a failed check.
                List<?> tokens = new GraphqlRequest(query, "", tenant).responseValues();
                if (tokens == null || tokens.isEmpty()) {
                    perform(new CommandException("Moderne did not find any access tokens", hint));
                }
            } catch (Throwable t) {
                // Any Throwable is caught, including a CommandException raised inside the try.
                // Such exceptions keep their message and gain the hint; any other throwable
                // becomes an "unreachable" error with the original as its cause.
                if (t instanceof CommandException) {
                    perform(new CommandException(t.getMessage(), t, hint));
                } else {
                    perform(new CommandException("Unable to verify token because Moderne is unreachable", t, hint));
                }
            }
            // The Tenant is returned as received; the check never alters it.
            return tenant;
        }
    }

    @CommandLine.Command(name = "local",
            header = "Configures a connection to a Moderne DX instance running locally on the same machine.",
            description = "All subsequent commands will use this instance.")
    @SuperBuilder
    @NoArgsConstructor
    public static class Local extends ConfigCommand {
        @Override
        public void run() {
            try {
                URL url = URI.create("http://localhost:8080").toURL();
                // No token and SSL validation left on. Unlike Edit, nothing is sent to the
                // instance before it is stored.
                perform(a.b(), new Tenant(url, url, null, false));
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
