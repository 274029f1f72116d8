/*
 * Picocli "edit" subcommand that stores a Moderne tenant (UI URL, optional API URL, access token)
 * in the shared GlobalConfiguration and then checks the token with a GraphQL query that lists
 * access tokens. run stores the tenant before verifyTokenValid runs, and nothing here removes it
 * if the check fails. Every failure of the check is wrapped in a CommandException that carries a
 * hint and is passed to CommandLauncher.report.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.build.CommandLauncher;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.CommandException;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.commons.Tenant;
import io.moderne.commons.graphql.GraphqlRequest;

import java.net.URL;
import java.util.List;

import org.fusesource.jansi.Ansi;
import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "edit",
        header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.",
        description = "All subsequent commands will use this Moderne tenant.")
public class Moderne$Edit extends StandardCommand {
    /**
     * Rendered once when the class loads; the Ansi markup turns the @|bold ...|@ span into bold
     * escape codes, and this text is attached to every failure reported by verifyTokenValid.
     */
    private static final String HINT_MESSAGE = Ansi.ansi().render("If using the CLI only to build/publish LSTs, tenant configuration is not required. Remove the @|bold mod config moderne|@ step.").toString();

    @CommandLine.Parameters(index = "0",
            description = "The URL of the Moderne UI.")
    URL host;

    /**
     * Left null when --api is not given, and passed to Tenant as null in that case.
     */
    @CommandLine.Option(names = "--api",
            description = "The URL of the tenant API gateway. Defaults to @|bold https://api.<host-base-url>|@.")
    @Nullable
    URL apiHost;

    @CommandLine.Option(names = "--token",
            required = true,
            description = "The Moderne personal access token to use.")
    String apiToken;

    /**
     * Used only by the verification request, where it is handed to responseValues; it is not
     * stored in the Tenant.
     */
    @CommandLine.Option(names = "--skip-ssl",
            defaultValue = "false",
            description = "If this parameter is included, SSL verification will be skipped.\n\n" +
                          "@|bold Default|@: ${DEFAULT-VALUE}")
    boolean skipSSL;

    @Override
    public void run() {
        spec.commandLine().getOut().println(Ansi.ansi()
                .bold().a(String.format("> Configuring tenant %s", host)).boldOff()
        );
        GlobalConfiguration gc = GlobalConfiguration.getInstance();
        gc.setTenant(new Tenant(host, apiHost, apiToken));

        verifyTokenValid();
    }

    private void verifyTokenValid() {
        String query = "query {\n" +
                       "  accessTokens {\n" +
                       "    id\n" +
                       "    description\n" +
                       "    created\n" +
                       "  }\n" +
                       "}";
        try {
            // The result is the list of values in the query response; an empty list still counts
            // as a failed check.
            List<?> accessTokens = new GraphqlRequest(query, "")
                    .responseValues(skipSSL);
            if (accessTokens.isEmpty()) {
                CommandLauncher.report(new CommandException("Moderne did not find any access tokens", HINT_MESSAGE));
            }
        } catch (CommandException cause) {
            // This catch comes before the general Throwable one, so the original message is kept
            // instead of the unreachable wording.
            CommandLauncher.report(new CommandException(cause.getMessage(), cause, HINT_MESSAGE));
        } catch (Throwable cause) {
            // Anything else, including runtime errors, is reported as Moderne being unreachable,
            // with the cause attached.
            CommandLauncher.report(new CommandException("Unable to verify token because Moderne is unreachable",
                    cause, HINT_MESSAGE));
        }
    }
}
