/*
 * Searches a remote GraphQL recipe catalog for a term, lets the user pick one match, and installs
 * the artifact that holds it. Up to 50 matches are requested. A single match goes straight to
 * confirmation, while several are listed with numbered, disambiguated names and the chosen number
 * is read from the user. Installation is handed to a JarInstall instance that shares this
 * command's spec and receives the artifact's coordinate and repository URL.
 */
package io.moderne.cli.commands.config.recipe;

import com.google.gson.Gson;

import io.moderne.cli.build.CommandLauncher;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.CommandException;
import io.moderne.commons.graphql.GraphqlRequest;

import java.io.PrintWriter;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "install", header = "Allows you to find and install recipes from Moderne.",
        description = "After providing a search term, the Moderne API will be queried to find recipes that match it. " +
                "You will be provided with up to 10 possible matches and the option to select one to install. " +
                "If you select to install one, the appropriate JAR will be downloaded and added to your local CLI marketplace. " +
                "The recipes defined by this artifact will then be available to run.")
public class ModerneInstall extends StandardCommand {

    @CommandLine.Parameters(description = "The search term to use to find recipes to install.")
    String searchTerm;

    @CommandLine.Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.\n\n" +
            "@|bold Default|@: ${DEFAULT-VALUE}")
    private boolean skipSSL;

    @Override
    public void run() {
        // The search term is encoded with Gson, so quotes or backslashes in it stay valid inside
        // the JSON variables object; skipSSL is passed through to the request.
        Map response = Objects.requireNonNull(new GraphqlRequest(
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
                "}",
                String.format("{\"query\":%s}", new Gson().toJson(searchTerm))
        ).response(skipSSL));

        // Each edge's node becomes one candidate map holding the id, name, description, recipe
        // artifact and options asked for in the query.
        List<Map> recipeList = ((List<Map>) response.get("edges")).stream()
                .map(e -> (Map) e.get("node")).collect(Collectors.toList());
        if (recipeList.isEmpty()) {
            CommandLauncher.fail(new CommandException("No recipes found matching that search term"));
        }

        // Name and ID are only included if necessary to disambiguate recipes based on name alone.
        Map<Map, String> displayNames = new LinkedHashMap<>();
        // When a new candidate's name matches one already seen, both get "name (id)" labels; for
        // example, nodes {Foo,x}, {Foo,y} and {Bar,z} give "Foo (x)", "Foo (y)" and "Bar".
        for (Map recipeAndArtifact : recipeList) {
            boolean duplicateFound = false;
            for (Map.Entry<Map, String> existingRecipe : displayNames.entrySet()) {
                if (existingRecipe.getKey().get("name").equals(recipeAndArtifact.get("name"))) {
                    duplicateFound = true;
                    // Adding ID and previous ID to disambiguate
                    displayNames.put(existingRecipe.getKey(), String.format("%s (%s)", existingRecipe.getKey().get("name"), existingRecipe.getKey().get("id")));
                }
            }
            if (duplicateFound) {
                displayNames.put(recipeAndArtifact, String.format("%s (%s)", recipeAndArtifact.get("name"), recipeAndArtifact.get("id")));
            } else {
                displayNames.put(recipeAndArtifact, recipeAndArtifact.get("name").toString());
            }
        }
        // With one candidate there is no menu; it goes straight to the install confirmation.
        if (displayNames.size() == 1) {
            installArtifact(displayNames.keySet().iterator().next());
        } else if (!displayNames.isEmpty()) {
            // The numbers shown are one-based positions in the map's insertion order, which is the
            // order the search returned.
            int n = 0;
            for (String displayName : displayNames.values()) {
                spec.commandLine().getOut().println(Ansi.ansi().render(String.format("@|bold [%d]|@ %s", n + 1, displayName)));
                n++;
            }
            userInput("Select a recipe [1-" + displayNames.size() + "]:")
                    .ifPresent(f -> {
                        // A non-numeric answer counts as out of range. Numbers
                        // outside 1..size get the CommandException below.
                        int i;
                        try {
                            i = Integer.parseInt(f.trim()) - 1;
                        } catch (NumberFormatException e) {
                            i = -1;
                        }
                        // Example: with three entries, the answer "2" gives i = 1 and picks the
                        // second key, and " 3 " is trimmed and accepted, while "0" or "4" gives -1
                        // or 3 and throws.
                        if (displayNames.size() > i && i >= 0) {
                            int it = 0;
                            // The loop runs to the end, but only the entry at position i is passed
                            // to installArtifact.
                            for (Map recipe : displayNames.keySet()) {
                                if (it++ == i) {
                                    installArtifact(recipe);
                                }
                            }
                        } else {
                            throw new CommandException("Select a recipe in the range [1-" + displayNames.size() + "]");
                        }
                    });
        }
    }

    private void installArtifact(Map<String, Object> recipeAndArtifact) {
        PrintWriter out = spec.commandLine().getOut();
        out.println();
        out.println(Ansi.ansi().render("@|underline " + recipeAndArtifact.get("name") + "|@").toString());
        out.println(recipeAndArtifact.get("description"));
        out.println();
        // The artifact map supplies the coordinate below; for example, groupId g, artifactId a,
        // version 1.0 and no dated snapshot version give "g:a:1.0".
        Map artifact = (Map) recipeAndArtifact.get("recipeArtifact");
        // The dated snapshot version is used whenever it is non-null. Otherwise the plain
        // version is used.
        String gav = artifact.get("groupId") + ":" + artifact.get("artifactId") + ":" +
                (artifact.get("datedSnapshotVersion") != null ?
                        artifact.get("datedSnapshotVersion") : artifact.get("version"));
        // When userInput gives no value, the answer defaults to "Y"; only "y" or "Y" goes on to
        // install, and any other answer skips it.
        String decision = userInput("Install " + gav + " which contains this recipe [Yn]?").orElse("Y");
        if (decision.equalsIgnoreCase("y")) {
            // The new command reuses this command's spec for output and progress, and takes its
            // repository from the search result's repositoryUrl; its offline flag is left at
            // false.
            JarInstall install = new JarInstall();
            install.spec = spec;
            install.gav = gav;
            install.repository = URI.create((String) artifact.get("repositoryUrl"));
            install.run();
        }
    }
}
