/*
 * Searches the Moderne GraphQL API for recipes matching a term and lets the user install the
 * artifact that contains one. The response edges are unwrapped into recipe maps, which are then
 * given display labels. A single match goes straight to offerInstall. Several matches are printed
 * as a numbered menu, and the chosen entry is passed to offerInstall. Installation itself is
 * delegated to Jar$Install, configured with the recipe's coordinates and repository URL.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.Mod;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactSource;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.io.PrintWriter;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "install",
        header = "Allows you to find and install recipes from Moderne.",
        description = "After providing a search term, the Moderne API will be queried to find recipes that " +
                "match it. You will be provided with up to 10 possible matches and the option to select " +
                "one to install. If you select to install one, the appropriate JAR will be downloaded " +
                "and added to your local CLI marketplace. The recipes defined by this artifact " +
                "will then be available to run.")
public class Moderne$Install extends StandardCommand {
    @Parameters(description = "The search term to use to find recipes to install.")
    String searchTerm;

    @Override
    public void run() {
        // The query requests at most 50 matches. Each node carries the name, description, artifact
        // coordinates and repository URL that offerInstall reads later.
        String query = "query($query: String!) {\n" +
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

        Tenant tenant = ArtifactSource.getModerneConfig().getTenant();
        // Escape the search term so it stays a single JSON string value
        String escapedSearchTerm = searchTerm.replace("\\", "\\\\").replace("\"", "\\\"");
        // The escaped term is embedded in a JSON variables string. requireNonNull turns a null
        // response into an immediate NullPointerException. "edges" is read directly from the
        // returned map.
        Map<String, Object> response = Objects.requireNonNull(new GraphqlRequest(query, String.format("{\"query\":\"%s\"}", escapedSearchTerm), tenant).response());
        // These are unchecked casts. Each edge's "node" map becomes one recipe entry, and result
        // order is kept.
        List<Map<String, Object>> recipes = ((List<Map<String, Map<String, Object>>>) response
                .get("edges")).stream()
                .map(e -> e.get("node")).collect(Collectors.toList());

        // An empty search result is reported through Mod.fail as a CommandException.
        if (recipes.isEmpty()) {
            Mod.fail(new CommandException("No recipes found matching that search term"));
        }

        // Insertion order here drives both the menu numbering and the later selection walk. Keys
        // are whole recipe maps, so two nodes with identical content collapse into one entry.
        Map<Map<String, Object>, String> recipeLabels = new LinkedHashMap<>();
        //Build a set of labels that displays, where needed, unique identifying recipe information to
        //reduce possible user confusion.
        for (Map<String, Object> recipe : recipes) {
            // When a name repeats, the earlier entries with that name and the new one are all
            // labelled "name (id)". For example, two recipes named "Upgrade" with ids a.X and b.Y
            // show as "Upgrade (a.X)" and "Upgrade (b.Y)".
            boolean unique = true;
            for(Map.Entry<Map<String, Object>, String> entry : recipeLabels.entrySet()) {
                if(entry.getKey().get("name").equals(recipe.get("name"))) {
                    unique = false;
                    recipeLabels.put(entry.getKey(), String.format("%s (%s)", entry.getKey().get("name"), entry.getKey().get("id")));
                }
            }

            if(!unique) {
                recipeLabels.put(recipe, String.format("%s (%s)", recipe.get("name"), recipe.get("id")));
            } else {
                recipeLabels.put(recipe, recipe.get("name").toString());
            }
        }

        // With exactly one match, the menu and selection prompt are skipped and the install
        // confirmation is shown directly.
        if(recipeLabels.size() == 1) {
            offerInstall(recipeLabels.keySet().iterator().next());
            return;
        }

        if (!recipeLabels.isEmpty()) {
            int i = 0;
            for (String label : recipeLabels.values()) {
                // The counter is pre-incremented, so printed numbers start at 1 and match the
                // 1-based selection.
                spec.commandLine().getOut().println(Ansi.ansi().render(String.format("@|bold [%d]|@ %s", ++i, label)));
            }

            prompt("Select a recipe [1-" + recipeLabels.size() + "]:")
                    .ifPresent(selection -> {
                        // The menu is 1-based, so input 3 selects the third entry. Non-numeric
                        // input is treated as out of range.
                        int j;
                        try {
                            j = Integer.parseInt(selection.trim()) - 1;
                        } catch (NumberFormatException e) {
                            j = -1;
                        }
                        // For input "3", j is 2 and is accepted if there are at least three
                        // entries. Inputs "0" and "abc" both give j = -1 and are rejected.
                        if (recipeLabels.size() <= j || j < 0) {
                            throw new CommandException("Select a recipe in the range [1-" + recipeLabels.size() + "]");
                        }

                        int k = 0;
                        // The keys are walked in the same order the labels were printed, counting
                        // up to j, so the chosen number maps to the same recipe.
                        for (Map<String, Object> recipeAndArtifact : recipeLabels.keySet()) {
                            if (k++ == j) {
                                offerInstall(recipeAndArtifact);
                            }
                        }
                    });
        }
    }

    /**
     * Prints the recipe name underlined, then its description. It builds the
     * group:artifact:version string from recipeArtifact and asks for confirmation before
     * installing.
     */
    private void offerInstall(Map<String, Object> recipeAndArtifact) {
        PrintWriter out = spec.commandLine().getOut();
        out.println();
        out.println(Ansi.ansi().render("@|underline " + recipeAndArtifact.get("name") + "|@").toString());
        out.println(recipeAndArtifact.get("description"));

        out.println();
        Map<String, String> recipeArtifact = (Map<String, String>)recipeAndArtifact.get("recipeArtifact");
        // Coordinates are group:artifact:version. datedSnapshotVersion is used whenever it has
        // a value.
        String gav = recipeArtifact.get("groupId") + ":" + recipeArtifact.get("artifactId") + ":" +
                (recipeArtifact.get("datedSnapshotVersion") != null ? recipeArtifact.get("datedSnapshotVersion") :
                        recipeArtifact.get("version"));
        // An empty prompt result defaults to "Y", so install is the default. Only "y" or "Y"
        // proceeds.
        String installRecipeResponse = prompt(String.format("Install %s which contains this recipe [Yn]?", gav))
                .orElse("Y");

        if (installRecipeResponse.equalsIgnoreCase("y")) {
            // Jar$Install is driven directly by setting its fields and calling run, instead of
            // going through picocli. Sharing spec makes its output go to the same command line.
            Jar$Install install = new Jar$Install();
            install.spec = spec;
            install.gav = gav;
            // URI.create throws IllegalArgumentException if repositoryUrl is not a valid URI.
            install.repository = URI.create(recipeArtifact.get("repositoryUrl"));
            install.run();
        }
    }
}
