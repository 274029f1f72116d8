/*
 * Defines the moderne command group that manages the tenant entry reached through config.tenant().
 * Edit builds a Tenant from the UI URL, an optional API URL, credentials and the SSL flag. It runs
 * a GraphQL access-token query as a check before handing the tenant to save. Local stores a fixed
 * localhost:8080 tenant without credentials, show prints the host and SSL state, and delete
 * removes the tenant. Organizations is also registered as a subcommand.
 */
package io.moderne.cli.commands.config.moderne;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.commands.config.UsernamePassword;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.utils.HttpUtils;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(
        name = "moderne",
        optionListHeading = "@|bold,underline Options|@:%n%n",
        header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.",
        description = "All subsequent commands will use this Moderne tenant.",
        parameterListHeading = "%n",
        subcommands = {
                Moderne.Delete.class,
                Moderne.Edit.class,
                Moderne.Local.class,
                Moderne.Show.class,
                Organizations.class
        }
)
public class Moderne extends StandardCommand {

    @CommandLine.Command(
            name = "edit",
            header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.",
            description = "All subsequent commands will use this Moderne tenant."
    )
    public static class Edit extends GlobalConfigCommand {
        /**
         * Rendered once when the class loads and attached to every error raised while verifying
         * the tenant.
         */
        private static final String localOnlyNotice = Ansi.ansi().render("If using the CLI only to build/publish LSTs, tenant configuration is not required. " +
                "Remove the @|bold mod config moderne|@ step.").toString();

        @CommandLine.Parameters(index = "0", description = "The URL of the Moderne UI.")
        URL host;

        /**
         * Null when --api is omitted; it is passed unchanged into the Tenant.
         */
        @SuppressWarnings("NullableProblems")
        @CommandLine.Option(names = "--api", description = "The URL of the tenant API gateway.")
        @Nullable URL apiHost;

        /**
         * Exclusive group: either a user and password pair or --token, not both.
         */
        @CommandLine.ArgGroup
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.")
        boolean skipSsl;

        @Override
        public void run() {
            info("Configuring tenant " + host);

            String authorizationValue = null;
            if (authorization != null) {
                // A non-blank --token wins and becomes Bearer plus the token; for example, --token
                // abc gives Bearer abc. A blank token falls back to the user and password pair's
                // toAuthorization(), or null when that pair is absent.
                authorizationValue = StringUtils.isBlank(authorization.apiToken) ?
                        (authorization.usernamePassword == null ? null : authorization.usernamePassword.toAuthorization()) :
                        "Bearer " + authorization.apiToken;
            }

            // Verification runs first; save receives the tenant only after verifyTenant returns.
            save(config.tenant(), verifyTenant(new Tenant(host, apiHost, authorizationValue, skipSsl)));
        }

        private Tenant verifyTenant(Tenant tenant) {
            // Applies the --skip-ssl choice before the verification request is sent.
            HttpUtils.maybeSkipSsl(skipSsl);
            // The token list in the response is discarded; only whether the request succeeds
            // matters.
            String gq = "query {\n" +
                    "  accessTokens {\n" +
                    "    id\n" +
                    "    description\n" +
                    "    created\n" +
                    "  }\n" +
                    "}";
            try {
                new GraphqlRequest(gq, "", tenant).response();
            } catch (Throwable e) {
                // Error checks run in order. A message containing Invalid token is matched first,
                // even on a CommandException. Next, a CommandException keeps its own message, and
                // any other Throwable is reported as Moderne being unreachable. Each keeps the
                // cause and adds the local-only notice.
                if (e.getMessage() != null && e.getMessage().contains("Invalid token")) {
                    handleError(new CommandException("Invalid token provided.", e, localOnlyNotice));
                } else if (e instanceof CommandException) {
                    handleError(new CommandException(e.getMessage(), e, localOnlyNotice));
                } else {
                    handleError(new CommandException("Unable to verify access token because Moderne is unreachable", e, localOnlyNotice));
                }
            }
            // Returns the same tenant it received, unchanged.
            return tenant;
        }
    }

    static class Authorization {

        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @SuppressWarnings({"unused", "RedundantSuppression"}) // this is set by picocli
        @CommandLine.Option(names = "--token", interactive = true, arity = "0..1", description = "The Moderne personal access token to use.")
        String apiToken;
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the Moderne tenant configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {

        @Override
        public void run() {
            info("Retrieving the configured Moderne tenant");
            // The second argument is the text used when no tenant is configured.
            show(config.tenant(),
                    "There is no currently configured Moderne tenant.",
                    tenant -> Ansi.ansi().render(String.format("API calls to Moderne will be directed to @|bold %s|@\n" +
                            "SSL certificate validation is %s", tenant.getHost(), tenant.isSkipSsl() ? "disabled" : "enabled")));
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the configured Moderne tenant.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends GlobalConfigCommand {

        @Override
        public void run() {
            info("Removing the configured Moderne tenant");
            delete(config.tenant());
        }
    }

    @CommandLine.Command(
            name = "local",
            header = "Configures a connection to a Moderne DX instance running locally on the same machine.",
            description = "All subsequent commands will use this instance."
    )
    public static class Local extends GlobalConfigCommand {
        @Override
        public void run() {
            try {
                // Host and API host are the same fixed local URL, with no authorization and SSL
                // checks left on.
                URL localhost = URI.create("http://localhost:8080").toURL();

                save(config.tenant(), new Tenant(
                        localhost,
                        localhost,
                        null,
                        false
                ));
            } catch (MalformedURLException e) {
                // run() cannot throw checked exceptions, so the malformed URL error is wrapped
                // unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }
}
