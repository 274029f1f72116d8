/*
 * Queries the Moderne GraphQL API for the repositories of one organization and clones each at the
 * branch and changeset the service reports. The result is walked from repositoriesPages through
 * edges to each node. Every node becomes a request with an SSH clone URL and an HTTPS alternate,
 * both built by Clone.cloneUrl. The list then goes to Clone.cloneRepositories without any
 * per-repository build settings.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.graphql.GraphqlRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import picocli.CommandLine;

@CommandLine.Command(name = "moderne",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Clones the repositories in an organization on Moderne.",
        description = "The repositories are cloned at the same branch and changeset of the LST that represents " +
                      "that repository in the organization in Moderne so that a subsequent @|bold mod build|@ will " +
                      "trivially match and download the LST from Moderne.")
class Moderne extends StandardCommand {

    @CommandLine.Mixin
    CloneOptions cloneOptions;

    @CommandLine.Parameters(index = "1", description = "The name of an organization in Moderne. " +
                                                       "All repositories in that organization will be cloned " +
                                                       "at the branch and commit of their current LSTs.")
    private String organization;

    @Override
    public void run() {
        a("Listing repositories from Moderne ");

        // The scmType alias of __typename feeds Clone.cloneUrl, and changeset is requested through
        // one inline fragment per repository type that carries it; a node of any other type has no
        // changeset key, so its request gets null and the clone stays at the branch tip.
        String listReposRequest = "query ($organization: ID!, $first: Int) {\n" +
                                  "  organization(id: $organization) {\n" +
                                  "    repositoriesPages(first: $first) {\n" +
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
                                  "        }\n" +
                                  "      }\n" +
                                  "    }\n" +
                                  "  }\n" +
                                  "}";

        // Escape the organization so that it stays a single JSON string value
        String escapedOrganization = organization == null ? null :
                organization.replace("\\", "\\\\").replace("\"", "\\\"");
        // Without --limit, first is Integer.MAX_VALUE, asking for every repository in one page;
        // e.g. organization org1 with --limit 5 produces {"organization": "org1", "first": 5}.
        String reposVariables = String.format("{\"organization\": \"%s\", \"first\": %d}", escapedOrganization,
                cloneOptions.limit == null ? Integer.MAX_VALUE : cloneOptions.limit);

        // The response is read as untyped nested maps mirroring the query shape, which is why each
        // level below is cast.
        @SuppressWarnings("unchecked") Map<String, ?> repositoriesPages = ((Map<String, ?>) new GraphqlRequest<Map<String, ?>>
                (listReposRequest, reposVariables, a.b().a())
                .response());

        List<CloneRepositoryRequest> repositories = Collections.emptyList();
        // When the response is null, the empty list still reaches cloneRepositories, which then
        // clones nothing but still resets the clone log.
        if (repositoriesPages != null) {
            //noinspection unchecked
            List<Map<String, ?>> repoEdges = (List<Map<String, ?>>) ((Map<String, ?>)
                    repositoriesPages.get("repositoriesPages")).get("edges");

            repositories = repoEdges.stream()
                    .map(edge -> (Map<String, ?>) edge.get("node"))
                    .map(node -> {
                        String scmType = (String) node.get("scmType");
                        String origin = (String) node.get("origin");
                        String path = (String) node.get("path");

                        // SSH is the primary URI, and HTTPS is the alternate that
                        // cloneRepositories tries after a failed SSH clone.
                        return new CloneRepositoryRequest(
                                Clone.cloneUrl(scmType, origin, path, true),
                                Clone.cloneUrl(scmType, origin, path, false),
                                (String) node.get("branch"),
                                (String) node.get("changeset"),
                                null, null, null, null, null
                        );
                    })
                    .collect(Collectors.toList());
        }

        spec.commandLine().getOut().printf("Moderne contains %d repositories in %s%n", repositories.size(),
                organization);
        // Passing false for save has no effect here because every build setting in these requests
        // is null.
        Clone.cloneRepositories(this, cloneOptions, repositories, false);
    }
}
