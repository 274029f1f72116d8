/*
 * Synchronizes a local organization directory with the repository list that Moderne reports for
 * that organization. The moderne subcommand loads the organization, fetches its DevCenter
 * configuration, and pages through the repositories GraphQL query 100 at a time until the clone
 * limit or the last page is reached. It then hands the collected requests to the shared clone
 * routine. Two GraphQL introspection checks decide how the query and its variables are built. The
 * Azure DevOps check is cached in a static field for the rest of the process.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Organization;
import io.moderne.cli.RepositoryGroup;
import io.moderne.cli.UserUtils;
import io.moderne.cli.commands.RepositorySelector;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.devcenter.DevCenterConfiguration;
import io.moderne.cli.commands.git.clone.CloneOptions;
import io.moderne.cli.commands.git.clone.CloneRepositoryRequest;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.GitProtocol;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.graphql.IntrospectionResponse;
import io.moderne.cli.graphql.OrganizationResponse;
import io.moderne.cli.graphql.Repository;
import io.moderne.cli.graphql.RepositoryEdge;
import io.moderne.cli.graphql.RepositoryScmType;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.text.StringEscapeUtils;
import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * Parent command that only groups sync subcommands; its own run behaviour comes from
 * StandardCommand.
 */
@CommandLine.Command(name = "sync", header = "Synchronizing with Moderne.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                Sync.Moderne.class,
        }
)
public class Sync extends StandardCommand {

    // Caches the outcome of the Azure DevOps schema check; it stays null until a check succeeds,
    // so a failed check is retried on the next call.
    private static @Nullable Boolean azureDevOpsSupported;

    // Clones or pulls each repository of an organization so that its local branch and changeset
    // line up with the LST Moderne holds for it.
    @CommandLine.Command(name = "moderne", headerHeading = "@|bold,underline Usage|@:%n%n",
            header = "Synchronizes the repositories and metadata of an organization on Moderne.",
            description = "The repositories are cloned or pulled at the same branch and changeset of the LST that represents that repository " +
                          "in the organization in Moderne so that a subsequent @|bold mod build|@ will trivially match and download the LST from Moderne. " +
                          "If the repository has local changes or is on a different branch no changes will be made.")
    public static class Moderne extends PostRecipeRunCommand {

        /**
         * When true, only repository metadata is recorded and no git clone runs; the value is
         * copied onto the organization before syncing.
         */
        @CommandLine.Option(names = {"--metadata-only", "--metadata"}, description = "Do not perform a traditional git clone, but rather just " +
                                                                                    "record the repository origin, path, branch, and changeset in a 'repository' folder.",
                defaultValue = "false")
        boolean metadata;

        /**
         * Resolves the target directory, checks that it is an organization directory, then starts
         * the sync with the recipe run found by findRecipeRun.
         */
        @Override
        public void run() {
            // Only a leading "~/" is expanded; quoteReplacement stops backslashes or dollar signs
            // in the home path from being read as regex group references.
            if (path.toString().startsWith("~/")) {
                path = Paths.get(path.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
            }

            // A null result means the directory was never set up as an organization, so the user
            // is pointed at the initial clone command.
            Organization organization = Organization.load2(path);
            if (organization == null) {
                throw CommandException.builder(String.format("%s is not an organization directory", path))
                        .suggest(Ansi.ansi().render("Run @|bold mod git clone moderne|@ to clone the organization initially.")).build();
            }

            organization.setMetadata(metadata);

            printStep("Synchronizing organization with Moderne");
            syncOrganization(this, organization, true, findRecipeRun());
        }

        /**
         * A DevCenter failure does not stop the clone. It is kept and rethrown afterwards as a
         * partial-success error, while a clone failure takes precedence and is rethrown as is.
         */
        public static void syncOrganization(StandardCommand command,
                                            Organization organization,
                                            boolean sync,
                                            @Nullable String recipeRunId) {
            CommandException devCenterException = null;
            // Cleared first so a failed retrieval leaves no DevCenter configuration from an
            // earlier run on the organization.
            organization.setDevCenterConfiguration(null);
            try {
                Tenant tenant = config.tenant().get();
                organization.setDevCenterConfiguration(DevCenterConfiguration
                        .retrieveForOrganization(organization.getName(), tenant));
            } catch (IllegalStateException e) {
                // An IllegalStateException is treated as an older server API; the sync goes on
                // without DevCenter and reports no error for it.
                command.spec.commandLine().getOut().println(Icons.WARNING + " Latest DevCenter API is not supported by your Moderne instance. Skipping DevCenter sync.");
            } catch (CommandException e) {
                command.spec.commandLine().getOut().println(Icons.WARNING + " Unable to synchronize DevCenter");
                devCenterException = e;
            }

            try {
                // Any exception from cloning is rethrown unchanged, but a pending DevCenter
                // failure is printed first so that it is not lost.
                cloneRepositories(command, organization, sync, recipeRunId);
            } catch (Exception e) {
                if (devCenterException != null) {
                    // Multi-line messages start on their own line after the colon; a one-line
                    // message follows the colon directly.
                    String devCenterExceptionFormat = devCenterException.getMessage().split("\n").length > 1 ? "\n" : "";
                    command.spec.commandLine().getOut().println("\n" + Icons.WARNING + String.format(" Failed to synchronize DevCenter:%s%s", devCenterExceptionFormat, devCenterException.getMessage()));
                }
                throw e;
            } finally {
                // The organization is saved whether cloning succeeded or threw.
                organization.save();
            }

            if (devCenterException != null) {
                throw CommandException.builder(devCenterException.getMessage())
                        .cause(devCenterException)
                        .showStack(false)
                        .showCause(false)
                        .partialSuccess(true)
                        .build();
            }
        }

        /**
         * Collects clone requests page by page, then makes a single call to the shared clone
         * routine. The limit comes from the clone options; when it is null, every repository the
         * server reports is listed.
         */
        @SneakyThrows
        private static void cloneRepositories(StandardCommand command,
                                              Organization organization,
                                              boolean sync,
                                              @Nullable String recipeRunId) {
            String gitEmail = UserUtils.findGitEmail();
            Tenant tenant = config.tenant().get();
            CloneOptions options = organization.getCloneOptions();
            // Paging state: a null cursor asks for the first page, and totalRepos is filled from
            // the first non-null response only.
            String cursor = null;
            boolean hasNextPage = false;
            Integer totalRepos = null;

            // This local copy becomes the server's total when no limit is set and is used only for
            // the progress message; loop bounds read options.getLimit() directly.
            Integer limit = options.getLimit();
            List<CloneRepositoryRequest> repositories = new ArrayList<>();
            List<io.moderne.cli.Repository> existingRepositories = new ArrayList<>();
            // The clone directory must exist before clone.log inside it is written by the GraphQL
            // request logging.
            FileUtils.createDirectoriesIfNotExists(options.getCloneInto());
            Path cloneLog = options.getCloneInto().resolve("clone.log");
            try (ProgressBar progressBar = command.createProgressBar()) {
                // Only a sync scans the clone directory for repositories already on disk; a fresh
                // clone passes an empty list.
                if (sync) {
                    try (ProgressBar progressBar2 = command.createProgressBar()) {
                        progressBar2.setExtraMessage("Locating existing repositories");
                        existingRepositories.addAll(new RepositoryGroup(options.getCloneInto(), new RepositorySelector()).findRepositories(progressBar2));
                    }
                }
                // A do-while so at least one page is requested even when the first response has no
                // next page.
                do {
                    OrganizationResponse organizationResponse = fetchRepositoriesPage(organization.getName(), tenant, gitEmail, cursor, cloneLog);
                    // A null response adds no repositories during that pass.
                    if (organizationResponse != null) {
                        if (totalRepos == null) {
                            totalRepos = organizationResponse.getRepositoriesPages().getCount();

                            if (limit == null) {
                                limit = totalRepos;
                            } else {
                                // An explicit limit of zero or less is rejected only once the
                                // first page has arrived, before any request is added.
                                if (limit <= 0) {
                                    throw new CommandException("@|bold --limit|@ value must be greater than zero");
                                }
                            }
                            progressBar.intermediateResult(String.format("Moderne has %d repositories in %s", totalRepos, organization.getName()));
                        }

                        hasNextPage = organizationResponse.getRepositoriesPages().getPageInfo().getHasNextPage();
                        String endCursor = organizationResponse.getRepositoriesPages().getPageInfo().getEndCursor();
                        // The cursor advances only when another page exists and the server
                        // supplied an end cursor.
                        if (hasNextPage && endCursor != null) {
                            cursor = endCursor;
                        }

                        List<RepositoryEdge> edges = organizationResponse.getRepositoriesPages().getEdges();
                        // The first configured protocol picks the primary URL and the second, if
                        // any, the alternate; for example [HTTPS, SSH] yields an https URL with an
                        // ssh alternate.
                        List<GitProtocol> protocols = Objects.requireNonNull(BuildPartitionConfig.getInstance().getGit().getProtocols());

                        // Both URL forms are built for every node so either protocol order can be
                        // served without rebuilding.
                        List<CloneRepositoryRequest> bulkRequests = edges.stream()
                                .map(RepositoryEdge::getNode)
                                .map(node -> {
                                    String sshUrl = buildRepositoryUrl(node.getScmType(), node.getOrigin(), node.getPath(), true);
                                    String httpsUrl = buildRepositoryUrl(node.getScmType(), node.getOrigin(), node.getPath(), false);
                                    @Nullable
                                    String alternateUrl = null;
                                    if (protocols.size() > 1) {
                                        alternateUrl = protocols.get(1) == GitProtocol.SSH ? sshUrl : httpsUrl;
                                    }
                                    return new CloneRepositoryRequest(protocols.get(0) == GitProtocol.SSH ? sshUrl : httpsUrl,
                                            alternateUrl,
                                            node.getBranch(),
                                            node.getOrigin(),
                                            node.getChangeset(),
                                            null,
                                            null,
                                            null,
                                            null
                                    );
                                })
                                .collect(Collectors.toList());

                        // Copies requests until the limit is hit; with a limit of 150, the first
                        // page adds 100, the second adds 50 and stops, and the loop condition
                        // below then ends paging.
                        for (Iterator<CloneRepositoryRequest> iterator = bulkRequests.iterator();
                             iterator.hasNext() && (options.getLimit() == null || repositories.size() < options.getLimit()); ) {
                            repositories.add(iterator.next());
                        }

                        // The running count is shown only when more than one 100-repository page
                        // is expected.
                        if (100 < limit) {
                            progressBar.setExtraMessage(String.format("Loading %d/%d", repositories.size(), limit));
                        }
                    }
                } while ((options.getLimit() == null || repositories.size() < options.getLimit()) && hasNextPage);

                // For example, 40 repositories listed from a total of 40 prints "all 40", while a
                // limit of 10 prints "the first 10".
                progressBar.finish(String.format("Listed %s repositories",
                        Objects.equals(totalRepos, repositories.size()) ?
                                "all " + totalRepos :
                                "the first " + repositories.size()));
            }
            CloneRepositoryRequest.cloneRepositories(repositories, command, options,
                    false, organization.getMetadata(), false, existingRepositories, sync, organization, recipeRunId);
        }

        /**
         * Builds the GraphQL variables for one page, logs an equivalent curl command to clone.log
         * and parses the reply, which may be null.
         */
        private static @Nullable OrganizationResponse fetchRepositoriesPage(String organization,
                                                                            Tenant tenant,
                                                                            @Nullable String gitEmail,
                                                                            @Nullable String cursor,
                                                                            Path cloneLog) {

            // The introspection check runs again for every page requested.
            boolean hasShowMissing = supportsShowMissing(tenant, gitEmail, cloneLog);

            // Fetches one page of up to 100 repositories, starting after the given cursor
            String fetchBulkMetadata =
                    String.format("{\"organization\": \"%s\", \"first\": %d, \"after\": %s, \"filter\": %s}",
                            StringEscapeUtils.escapeJson(organization),
                            100,
                            cursor == null ? null : "\"" + cursor + "\"",
                            hasShowMissing ? "{\"showMissing\": true}" : "{}"
                    );

            String query = buildRepositoriesQuery(supportsAzureDevOps(tenant));

            GraphqlRequest request = new GraphqlRequest(query,
                    fetchBulkMetadata,
                    tenant,
                    gitEmail);
            LogUtils.logCommandInfo(cloneLog, Collections.singletonMap("Requesting repositories page from Moderne\nCommand: ", request.toCurlString(false)));
            return request.responseAs(OrganizationResponse.class);
        }

        /**
         * Asks the schema for the input fields of RepositoryFilter; a null response, null field
         * list or no field named showMissing all give false.
         */
        private static boolean supportsShowMissing(Tenant tenant,
                                                   @Nullable String gitEmail,
                                                   Path cloneLog) {
            String filterRootName = "RepositoryFilter";
            String queryFields =
                    "query {\n" +
                    "  __type(name: \"" + filterRootName + "\") {\n" +
                    "    name\n" +
                    "    kind\n" +
                    "    inputFields {\n" +
                    "      name\n" +
                    "    }\n" +
                    "  }\n" +
                    "}";

            GraphqlRequest request = new GraphqlRequest(
                    queryFields,
                    "{}",
                    tenant,
                    gitEmail
            );
            LogUtils.logCommandInfo(cloneLog, Collections.singletonMap("Checking to see if `showMissing` is supported on Moderne\nCommand: ", request.toCurlString(false)));
            IntrospectionResponse introspectionResponse = request.responseAs(IntrospectionResponse.class);
            return introspectionResponse != null &&
                   introspectionResponse.getInputFields() != null &&
                   introspectionResponse.getInputFields().stream().anyMatch(i -> "showMissing".equals(i.getName()));
        }

        private static String buildRepositoryUrl(RepositoryScmType scmType,
                                                 String origin,
                                                 String repoPath,
                                                 boolean ssh) {
            StringBuilder sb = new StringBuilder(64);

            if (ssh) {
                if (scmType == RepositoryScmType.AzureDevOpsRepository) {
                    // Azure DevOps SSH uses scp-style syntax with an "ssh." host prefix and no
                    // scheme.
                    sb.append("git@ssh.");
                } else {
                    sb.append("ssh://git@");
                }
            } else {
                sb.append("https://");
            }
            // Remembered so later slash searches skip the slashes of the scheme.
            int originStart = sb.length();
            sb.append(origin);
            if (ssh) {
                if (scmType == RepositoryScmType.AzureDevOpsRepository) {
                    sb.append(":v3");
                } else if (scmType == RepositoryScmType.BitbucketRepository) {
                    // The Bitbucket SSH port goes right after the host, before any context path:
                    // origin "host/ctx" becomes "host:7999/ctx".
                    int slashIndex = sb.indexOf("/", originStart);
                    if (slashIndex != -1) {
                        sb.insert(slashIndex, ":7999");
                    } else {
                        sb.append(":7999");
                    }
                }
            }
            sb.append('/');
            // Bitbucket HTTPS paths get "scm/" unless the URL so far already contains it anywhere,
            // including in the origin.
            if (!ssh && scmType == RepositoryScmType.BitbucketRepository && sb.indexOf("scm/") == -1) {
                sb.append("scm/");
            }
            sb.append(repoPath);
            if (!ssh && scmType == RepositoryScmType.AzureDevOpsRepository) {
                int slashIndex1 = sb.indexOf("/", originStart);
                if (slashIndex1 != -1) {
                    int slashIndex2 = sb.indexOf("/", slashIndex1 + 1);
                    if (slashIndex2 != -1) {
                        int slashIndex3 = sb.indexOf("/", slashIndex2 + 1);
                        if (slashIndex3 != -1) {
                            sb.insert(slashIndex3, "/_git");
                        }
                    }
                }
            }
            // GitLab URLs always end in ".git", as do all SSH URLs other than Azure DevOps; HTTPS
            // URLs for the other types do not.
            if (scmType == RepositoryScmType.GitLabRepository || (ssh && scmType != RepositoryScmType.AzureDevOpsRepository)) {
                sb.append(".git");
            }
            return sb.toString();
        }

    }

    // Lists every type name in the server schema and reports whether AzureDevOpsRepository is
    // among them. A successful answer is cached in azureDevOpsSupported.
    private static boolean supportsAzureDevOps(Tenant tenant) {
        if (azureDevOpsSupported != null) {
            return azureDevOpsSupported;
        }
        try {
            // If the AzureDevOpsRepository GraphQL type exists, the server version supports it.
            String typeQuery = "query {\n" +
                              "  __schema {\n" +
                              "    types {\n" +
                              "      name \n" +
                              "    }\n" +
                              "  }\n" +
                              "}";
            Map<?, ?> response = (Map<?, ?>) new GraphqlRequest(typeQuery, "", tenant).response();

            // A response without "types" gives an empty list, so the check is false rather than
            // failing.
            List<Map<String, Object>> types = Optional.ofNullable(response)
                    .map(r -> r.get("types"))
                    .map(t -> (List<Map<String, Object>>) t)
                    .orElse(Collections.emptyList());

            azureDevOpsSupported = types.stream().anyMatch(t -> "AzureDevOpsRepository".equals(t.get("name")));
        } catch (Throwable ex) {
            if (ex instanceof CommandException) {
                throw (CommandException) ex;
            }
            throw new CommandException("Unable to fetch API type information because the Moderne instance is unreachable", ex);
        }
        return azureDevOpsSupported;
    }

    // The node type name is aliased to scmType so it can map onto the SCM enum, and changeset is
    // read through an inline fragment per repository type. The filter variable defaults to an
    // empty object.
    static String buildRepositoriesQuery(boolean azureDevOps) {
        String query = "query ($organization: ID!, $first: Int, $after: String, $filter: RepositoryFilter = {}) {\n" +
                "  organization(id: $organization) {\n" +
                "    repositoriesPages(first: $first, after: $after, filter: $filter) {\n" +
                "      pageInfo{\n" +
                "        endCursor\n" +
                "        hasNextPage\n" +
                "      }\n" +
                "      count\n" +
                "      edges {\n" +
                "        node {\n" +
                "          scmType:__typename\n" +
                "          origin\n" +
                "          path\n" +
                "          branch\n" +
                "          ... on GitHubRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on GitLabRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on BitbucketRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on BitbucketCloudRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on AzureDevOpsRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}";
        // String.replace matches literally, so this text block must keep exactly the same
        // indentation as the fragment in the query above, or nothing is removed.
        if (!azureDevOps) {
            query = query.replace("""
                              ... on AzureDevOpsRepository {
                                changeset
                              }
                    """, "");
        }
        return query;
    }
}
