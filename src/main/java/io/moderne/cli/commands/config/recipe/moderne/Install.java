/*
 * Queries the Moderne GraphQL API for recipes matching a search term, lists the matches by name
 * and installs the artifact of the one the user picks. The command runs the search, labels each
 * result, then either goes straight to the single match or prints a numbered list and prompts for
 * a choice. showAndInstallRecipe prints the chosen recipe, builds its Maven coordinate and hands
 * off to the Jar install command with the same command spec, so output and prompts use the same
 * command line.
 */
package io.moderne.cli.commands.config.recipe.moderne;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.recipe.Jar;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.io.PrintWriter;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

/**
 * This command will guide the user in finding and installing a recipe JAR
 * that contains the recipe they are looking for based on a search term.
 */
@SuperBuilder
@NoArgsConstructor
@Command(name = "install", header = "Allows you to find and install recipes from Moderne.",
        description = "After providing a search term, the Moderne API will be queried to find recipes that " +
                "match it. You will be provided with up to 10 possible matches and the option to select one to " +
                "install. If you select to install one, the appropriate JAR will be downloaded and added to " +
                "your local CLI marketplace. The recipes defined by this artifact will " +
                "then be available to run.")
public class Install extends StandardCommand {

    /**
     * Inserted into the GraphQL variables JSON after escaping backslashes and double quotes.
     */
    @Parameters(description = "The search term to use to find recipes to install.")
    String searchTerm;

    /**
     * Use the Moderne API to perform a search, and then present the user with
     * the results and the ability to select one to install.
     */
    @Override
    public void run() {
        // Asks for at most 50 matches. For each one it fetches the id, name and description used
        // for labels, and the artifact coordinates and repository used for installation.
        final String query =
                "query($query: String!) {\n" +
                        "  searchRecipes(query: $query, first: 50){\n" +
                        "    edges {\n" +
                        "      node {\n" +
                        "        id\n" +
                        "        name\n" +
                        "        description\n" +
                        "        recipeArtifact {\n" +
                        "          groupId\n" +
                        "          artifactId\n" +
                        "          version\n" +
                        "          datedSnapshotVersion\n" +
                        "          repositoryUrl\n" +
                        "        }\n" +
                        "        options {\n" +
                        "          name\n" +
                        "          displayName\n" +
                        "        }\n" +
                        "      }\n" +
                        "    }\n" +
                        "  }\n" +
                        "}";
        // Fails if no tenant is configured, because the Optional is unwrapped with get().
        Tenant tenant = config.tenant().get();
        // escape the search term so it stays a single JSON string value
        String escapedSearchTerm = searchTerm == null ? null : searchTerm.replace("\\", "\\\\").replace("\"", "\\\"");
        GraphqlRequest graphqlRequest = new GraphqlRequest(query, String.format("{\"query\":\"%s\"}", escapedSearchTerm), tenant);
        // The response map's "edges" entry is cast to a list of maps, and each map's "node" value
        // becomes one recipe. A missing "edges" key would throw NullPointerException.
        Map response = Objects.requireNonNull(graphqlRequest.response());
        //noinspection unchecked
        List<Map<String, Object>> recipes = ((List<Map<String, Object>>) response.get("edges")).stream().map(o -> (Map<String, Object>) o.get("node")).collect(Collectors.toList());
        if (recipes.isEmpty()) {
            throw new CommandException("No recipes found matching that search term");
        }
        // recipes sharing a name are labelled with their id as well
        Map<Map<String, Object>, String> labels = new LinkedHashMap<>();
        // Labels are keyed by the recipe map itself, so two nodes with identical contents collapse
        // into one entry. For example, two recipes named "Foo" with ids 1 and 2 become "Foo (1)"
        // and "Foo (2)".
        for (Map<String, Object> r : recipes) {
            boolean nameDuplicated = false;
            // Replacing the value of an existing key is not a structural change, so calling put
            // inside this loop does not break the iteration.
            for (Map.Entry<Map<String, Object>, String> entry : labels.entrySet()) {
                if (entry.getKey().get("name").equals(r.get("name"))) {
                    nameDuplicated = true;
                    labels.put(entry.getKey(), String.format("%s (%s)", entry.getKey().get("name"), entry.getKey().get("id")));
                }
            }
            if (nameDuplicated) {
                labels.put(r, String.format("%s (%s)", r.get("name"), r.get("id")));
            } else {
                labels.put(r, r.get("name").toString());
            }
        }
        // A single match skips the numbered list and the selection prompt.
        if (labels.size() == 1) {
            showAndInstallRecipe(labels.keySet().iterator().next());
        } else if (!labels.isEmpty()) {
            int i = 0;
            // Numbers start at 1 and follow the map's insertion order, which is the same order the
            // selection loop walks.
            for (String label : labels.values()) {
                PrintWriter out = spec.commandLine().getOut();
                out.println(Ansi.ansi().render(String.format("@|bold [%d]|@ %s", ++i, label)));
            }

            // If the prompt returns no value, nothing is installed.
            promptUser("Select a recipe [1-" + labels.size() + "]:").ifPresent(selection -> {
                // Input "1" maps to index 0. Non-numeric input is treated as out of range.
                int selected;
                try {
                    selected = Integer.parseInt(selection) - 1;
                } catch (NumberFormatException e) {
                    selected = -1;
                }
                // With 2 labels, input "3" gives index 2, which is not below the size of 2, so it
                // is rejected.
                if (labels.size() <= selected || selected < 0) {
                    throw new CommandException("Select a recipe in the range [1-" + labels.size() + "]");
                }
                // Walks the keys in insertion order until the counter reaches the selected index,
                // so the install matches the printed number.
                int j = 0;
                for (Map<String, Object> r : labels.keySet()) {
                    if (j++ == selected) {
                        showAndInstallRecipe(r);
                    }
                }
            });
        }
    }

    private void showAndInstallRecipe(Map<String, Object> r) {
        PrintWriter out = spec.commandLine().getOut();
        out.println();
        out.println(Ansi.ansi().render("@|underline " + r.get("name") + "|@").toString());
        out.println(r.get("description"));
        out.println();

        Map<String, String> recipeArtifact = (Map<String, String>) r.get("recipeArtifact");
        // A non-null datedSnapshotVersion takes precedence over version, giving
        // groupId:artifactId:datedSnapshotVersion.
        String gav = recipeArtifact.get("groupId") + ":" + recipeArtifact.get("artifactId") + ":" +
                (recipeArtifact.get("datedSnapshotVersion") != null ? recipeArtifact.get("datedSnapshotVersion") : recipeArtifact.get("version"));
        // An empty answer defaults to "Y", so the artifact is installed unless the user answers
        // something else.
        String ok = promptUser("Install " + gav + " which contains this recipe [Yn]?").orElse("Y");

        if (ok.equalsIgnoreCase("y")) {
            // Reuses this command's spec so the Jar install writes to the same output. The
            // repository URI comes straight from the recipe's repositoryUrl.
            Jar.Install.builder().spec(spec).gav(gav).repository(URI.create((String) recipeArtifact.get("repositoryUrl"))).build().run();
        }
    }
}
