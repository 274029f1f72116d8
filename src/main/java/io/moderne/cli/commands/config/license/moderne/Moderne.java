/*
 * Defines a moderne license command group with a single sync subcommand that copies a license key
 * from the configured tenant into config.licenseKey(). Sync first runs a GraphQL schema query to
 * see whether the tenant offers a license query and stops with an error if not. Only then does it
 * query the key and save it when one is returned. Both requests apply --skip-ssl first and map
 * failures through toCommandException.
 */
package io.moderne.cli.commands.config.license.moderne;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.utils.HttpUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import picocli.CommandLine;

@CommandLine.Command(
        name = "moderne",
        optionListHeading = "@|bold,underline Options|@:%n%n",
        header = "Synchronizes a Moderne license key with the CLI.",
        description = "A license key allows for running recipes on private repositories without a connection to a Moderne tenant.",
        parameterListHeading = "%n",
        subcommands = {
                Moderne.Sync.class
        }
)
public class Moderne extends StandardCommand {

    @CommandLine.Command(
            name = "sync",
            header = "Synchronizes a Moderne license key with the CLI.",
            description = "A license key allows for running recipes on private repositories without a connection to a Moderne tenant."
    )
    public static class Sync extends GlobalConfigCommand {

        @CommandLine.Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.")
        boolean skipSsl;

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // The tenant must already be configured; both GraphQL requests below go to this
            // tenant.
            Tenant tenant = config.tenant().get();
            log("Syncing license key with " + tenant.getHost());

            // The support check must come before the fetch, so tenants without a license query
            // fail with a clear message.
            if (!isLicenseSyncSupported(tenant)) {
                throw new CommandException("License synchronization is not supported by the Moderne instance");
            }

            String licenseKey;
            // A null key means an error was already printed, so nothing is saved and the command
            // ends without throwing.
            if ((licenseKey = fetchLicenseKey(tenant)) != null) {
                save(config.licenseKey(), licenseKey);
            }
        }

        @SuppressWarnings("unchecked")
        private String fetchLicenseKey(Tenant tenant) {
            HttpUtils.maybeSkipSsl(skipSsl);
            String gq = "query {\n" +
                    "  license {\n" +
                    "    key\n" +
                    "  }\n" +
                    "}";
            try {
                // The key is read straight from the returned map.
                Map<String, Object> result = (Map<String, Object>) new GraphqlRequest(gq, "", tenant).response();
                // A null result or a map without key prints an error instead of throwing and
                // signals it by returning null.
                if (result == null || !result.containsKey("key")) {
                    printError(new CommandException("The Moderne instance did not return a license key"));
                    return null;
                }
                return (String) result.get("key");
            } catch (Throwable e) {
                throw toCommandException(e);
            }
        }

        @SuppressWarnings("unchecked")
        private boolean isLicenseSyncSupported(Tenant tenant) {
            HttpUtils.maybeSkipSsl(skipSsl);
            // Schema query that lists the names of all fields on the root query type.
            String gq = "query {\n" +
                    "  __schema {\n" +
                    "    queryType {\n" +
                    "      name \n" +
                    "      fields {\n" +
                    "        name \n" +
                    "      }\n" +
                    "    }\n" +
                    "  }\n" +
                    "}";
            try {
                Map<String, Object> result = (Map<String, Object>) new GraphqlRequest(gq, "", tenant).response();
                // Walks result, then queryType, then fields; a null at any step yields an empty
                // list and so false. For example, fields named accessTokens and license give true.
                List<Map<String, Object>> fields = (List<Map<String, Object>>) Optional.ofNullable(result)
                        .map(schema -> schema.get("queryType")).map(Map.class::cast)
                        .map(queryType -> queryType.get("fields")).map(List.class::cast)
                        .orElse(Collections.emptyList());
                // Comparing with license.equals tolerates fields whose name is null.
                return fields.stream().anyMatch(field -> "license".equals(field.get("name")));
            } catch (Throwable e) {
                throw toCommandException(e);
            }
        }

        /**
         * A CommandException passes through unchanged; any other Throwable is wrapped with the
         * unreachable message and kept as the cause.
         */
        private static CommandException toCommandException(Throwable t) {
            if (t instanceof CommandException) {
                return (CommandException) t;
            } else {
                return new CommandException(
                        "Unable to fetch license because the Moderne instance is unreachable",
                        t
                );
            }
        }
    }
}
