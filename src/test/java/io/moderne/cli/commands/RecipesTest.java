/*
 * Tests the recipe configuration commands: installing from a jar artifact, from YAML and from a
 * tenant listing, sync, deletion, search and export, plus direct marketplace queries. Once per
 * class, two recipe classes are compiled, packed into a jar in Maven layout and served over HTTP
 * on a free port, and every test shares that server. Each test gets its own home, so installs
 * never carry over, and a tenant server is configured only in the tests that need one. answering
 * feeds standard input to commands that prompt.
 */
package io.moderne.cli.commands;

import static io.moderne.cli.commands.ListRepositoriesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.moderne.cli.commands.config.recipe.Recipes;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.stubs.ArtifactRepositoryServer;
import io.moderne.stubs.TenantServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.dorlerio.config.RecipeDescriptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipesTest {

    @TempDir
    static Path repository;

    /**
     * Set once in recipeJar and read through repositoryUrl by every install.
     */
    static int repositoryPort;

    @TempDir
    Path home;

    @TempDir
    Path dir;

    /**
     * A recipe jar org.example:todo-recipes:1.0.0 with two recipes, in Maven layout under the
     * artifact-repository stand-in.
     */
    @BeforeAll
    static void recipeJar() throws Exception {
        Path src = Files.createDirectories(repository.resolve("src/org/example"));
        Files.writeString(src.resolve("FindTodo.java"), "package org.example;\n" +
                "public class FindTodo extends org.dorlerio.Recipe {\n" +
                "    public String getDisplayName() { return \"Find TODO comments\"; }\n" +
                "    public String getDescription() { return \"Marks the TODO comments.\"; }\n" +
                "}\n");
        Files.writeString(src.resolve("RemoveUnusedImports.java"), "package org.example;\n" +
                "public class RemoveUnusedImports extends org.dorlerio.Recipe {\n" +
                "    public String getDisplayName() { return \"Remove unused imports\"; }\n" +
                "}\n");
        Path classes = Files.createDirectories(repository.resolve("classes"));
        // The compiler gets the test classpath, so the recipe superclass resolves; a nonzero
        // result means the sources failed to compile.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), src.resolve("FindTodo.java").toString(), src.resolve("RemoveUnusedImports.java").toString()));
        // The path follows the Maven layout of group path, artifact and version, which lets the
        // server answer artifact requests straight from the files.
        Path version = Files.createDirectories(repository.resolve("maven/org/example/todo-recipes/1.0.0"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(version.resolve("todo-recipes-1.0.0.jar")));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the classes directory, so each class lands under its
                // package path in the jar.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                jar.write(Files.readAllBytes(file));
                jar.closeEntry();
            }
        }
        // The metadata sits in the artifact directory beside the version directory and names 1.0.0
        // as both latest and release, which is how LATEST and RELEASE resolve to 1.0.0 in the
        // tests.
        Files.writeString(version.resolveSibling("maven-metadata.xml"),
                "<metadata><versioning><latest>1.0.0</latest><release>1.0.0</release></versioning></metadata>");
        repositoryPort = freePort();
        ArtifactRepositoryServer.main(new String[]{Integer.toString(repositoryPort), repository.resolve("maven").toString()});
    }

    @BeforeEach
    void setHome() {
        System.setProperty("user.home", home.toString());
        ConfigurationDirectory.setRootDir(null);
    }

    /**
     * The port is freed when the socket closes, so the server started next can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    String repositoryUrl() {
        return "http://127.0.0.1:" + repositoryPort + "/";
    }

    /**
     * Every file declares one recipe that runs FindTodo; passing a null displayName leaves that
     * line out, which the incomplete YAML test relies on.
     */
    Path yaml(String name, String displayName) throws Exception {
        return Files.writeString(dir.resolve(name + ".yml"), "type: specs.dorlerio.org/v1beta/recipe\n" +
                "name: org.example." + name + "\n" +
                (displayName == null ? "" : "displayName: " + displayName + "\n") +
                "description: Declared in YAML.\n" +
                "recipeList:\n" +
                "  - org.example.FindTodo\n");
    }

    static String answering(String input, Object command, int exit, String... args) {
        InputStream in = System.in;
        // The command reads its answers from the swapped stream; the finally block puts back the
        // real System.in even when the assertion in run fails.
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            return run(command, exit, args);
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void jarInstallResolvesTheArtifactAndListsItsRecipesThenDeleteRemovesIt() {
        // LATEST resolves to 1.0.0 through the metadata, and the list shows both recipes of the
        // jar.
        String install = run(new Recipes(), 0, "jar", "install", "org.example:todo-recipes:LATEST", "--repository-url", repositoryUrl());
        assertTrue(install.contains("Installing recipes from a JAR artifact"), install);
        String list = run(new Recipes(), 0, "list");
        assertTrue(list.contains("org.example:todo-recipes:1.0.0    2 recipes"), list);

        run(new Recipes(), 0, "jar", "delete", "org.example:todo-recipes");
        assertTrue(run(new Recipes(), 0, "list").contains("No recipes are currently installed"));
    }

    @Test
    void yamlInstallAddsTheFileRecipesThenDeleteRemovesThem() throws Exception {
        Path yaml = yaml("FindAllTodos", "Find all TODOs");
        run(new Recipes(), 0, "yaml", "install", yaml.toString());
        // The list names a YAML install by the real path of its file.
        assertTrue(run(new Recipes(), 0, "list").contains(yaml.toRealPath() + "    1 recipes"));

        run(new Recipes(), 0, "yaml", "delete", yaml.toString());
        assertTrue(run(new Recipes(), 0, "list").contains("No recipes are currently installed"));
    }

    /**
     * The tenant stand-in, configured, listing the recipe jar with one of its recipes.
     */
    void tenantListingTheRecipeJar() throws Exception {
        int port = freePort();
        // The tenant lists the artifact with only one of its two recipes; installing from it still
        // brings in the whole jar, as the count of 2 recipes shows.
        Path data = Files.writeString(dir.resolve("tenant.json"), "{\"tokens\": [{\"token\": \"t0k3n\"}], \"recipeArtifacts\": [" +
                "{\"groupId\": \"org.example\", \"artifactId\": \"todo-recipes\", \"version\": \"1.0.0\", \"repositoryUrl\": \"" + repositoryUrl() + "\"," +
                " \"recipes\": [{\"id\": \"org.example.FindTodo\", \"name\": \"Find TODO comments\", \"description\": \"Marks the TODO comments.\"}]}]}");
        TenantServer.main(new String[]{Integer.toString(port), data.toString()});
        ConfigKeys.TENANT.set(new Tenant(URI.create("http://localhost:" + port).toURL(),
                URI.create("http://127.0.0.1:" + port).toURL(), "t0k3n", false));
    }

    @Test
    void moderneInstallInstallsTheArtifactTheTenantListsForTheTerm() throws Exception {
        tenantListingTheRecipeJar();

        String install = answering("y\n", new Recipes(), 0, "moderne", "install", "todo");
        assertTrue(install.contains("Find TODO comments") && install.contains("Install org.example:todo-recipes:1.0.0"), install);
        assertTrue(run(new Recipes(), 0, "list").contains("org.example:todo-recipes:1.0.0    2 recipes"));

        // A term with no match fails with exit code -1.
        String none = run(new Recipes(), -1, "moderne", "install", "cobol");
        assertTrue(none.contains("No recipes found matching that search term"), none);
    }

    @Test
    void moderneSyncReplacesTheMarketplaceWithTheArtifactsTheTenantLists() throws Exception {
        Path yaml = yaml("FindAllTodos", "Find all TODOs");
        run(new Recipes(), 0, "yaml", "install", yaml.toString());
        tenantListingTheRecipeJar();

        // After sync the YAML install is gone and only the artifact the tenant lists remains, so
        // sync replaces the marketplace rather than adding to it.
        String sync = run(new Mod(), 0, "config", "recipes", "moderne", "sync");
        assertTrue(sync.contains("Resolved org.example:todo-recipes:1.0.0"), sync);
        String list = run(new Recipes(), 0, "list");
        assertTrue(list.contains("org.example:todo-recipes:1.0.0    2 recipes") && !list.contains(yaml.toRealPath().toString()), list);
    }

    @Test
    void jarDeleteByArtifactNameAloneRemovesTheArtifactOfAnyGroup() {
        run(new Recipes(), 0, "jar", "install", "org.example:todo-recipes:1.0.0", "--repository-url", repositoryUrl());

        // Naming only the artifact id removes it whatever its group.
        run(new Recipes(), 0, "jar", "delete", "todo-recipes");
        assertTrue(run(new Recipes(), 0, "list").contains("No recipes are currently installed"));
    }

    @Test
    void deleteClearsTheWholeMarketplace() throws Exception {
        run(new Recipes(), 0, "jar", "install", "org.example:todo-recipes:1.0.0", "--repository-url", repositoryUrl());
        run(new Recipes(), 0, "yaml", "install", yaml("FindAllTodos", "Find all TODOs").toString());

        run(new Recipes(), 0, "delete");
        assertTrue(run(new Recipes(), 0, "list").contains("No recipes are currently installed"));
    }

    @Test
    void searchFindsInstalledRecipesByWords() throws Exception {
        run(new Recipes(), 0, "jar", "install", "org.example:todo-recipes:1.0.0", "--repository-url", repositoryUrl());

        String found = answering("n\n", new Recipes(), 0, "search", "unused", "imports");
        assertTrue(found.contains("Remove unused imports") && found.contains("Set as active recipe"), found);
        // An answer that is not a number in the listed range fails with exit code -1.
        String typo = answering("x\n", new Recipes(), -1, "search", "find", "remove");
        assertTrue(typo.contains("Select a recipe in the range"), typo);
        // With recipes installed, a query that matches nothing still exits 0; with nothing
        // installed, search fails instead.
        String nothing = run(new Recipes(), 0, "search", "kotlin");
        assertTrue(nothing.contains("Could not find any recipes that matched the provided query"), nothing);
    }

    @Test
    void exportWritesTheCatalogAsJsonAndCsv() throws Exception {
        run(new Recipes(), 0, "jar", "install", "org.example:todo-recipes:1.0.0", "--repository-url", repositoryUrl());

        // The out directory does not exist beforehand, so export creates the parent directories it
        // needs.
        run(new Recipes(), 0, "export", "json", dir.resolve("out/recipes.json").toString());
        String json = Files.readString(dir.resolve("out/recipes.json"));
        assertTrue(json.contains("\"id\": \"org.example.FindTodo\"") && json.contains("\"artifact\": \"org.example:todo-recipes:1.0.0\""), json);

        run(new Recipes(), 0, "export", "csv", dir.resolve("recipes.csv").toString());
        List<String> csv = Files.readAllLines(dir.resolve("recipes.csv"));
        // The header row is fixed, and each recipe takes one row with its artifact coordinate
        // last.
        assertEquals("id,name,description,artifact", csv.get(0));
        assertTrue(csv.contains("org.example.FindTodo,Find TODO comments,Marks the TODO comments.,org.example:todo-recipes:1.0.0"), csv.toString());
    }

    @Test
    void searchRanksTheRecipesMatchingMoreWordsFirst() throws Exception {
        run(new Recipes(), 0, "jar", "install", "org.example:todo-recipes:1.0.0", "--repository-url", repositoryUrl());
        run(new Recipes(), 0, "yaml", "install", yaml("FindAllTodos", "Find all TODOs").toString());

        List<String> names = new RecipeMarketplace().findRecipes("find todo comments", 10).stream()
                .map(RecipeDescriptor::getName).collect(Collectors.toList());
        assertEquals(List.of("org.example.FindTodo", "org.example.FindAllTodos"), names);
        // A bare class name resolves to the fully qualified recipe name.
        assertEquals("org.example.RemoveUnusedImports", new RecipeMarketplace().qualifyRecipeId("RemoveUnusedImports").get(0).getName());
    }

    @Test
    void anArtifactThatDoesNotResolveLeavesTheMarketplaceAsItWas() {
        run(new Recipes(), 0, "jar", "install", "org.example:todo-recipes:1.0.0", "--repository-url", repositoryUrl());

        // Version 2.0.0 is not in the repository, so the install fails with exit code -1 and the
        // 1.0.0 install stays listed.
        String missing = run(new Recipes(), -1, "jar", "install", "org.example:todo-recipes:2.0.0", "--repository-url", repositoryUrl());
        assertTrue(missing.contains("Unable to resolve recipe artifact org.example:todo-recipes:2.0.0"), missing);
        assertTrue(run(new Recipes(), 0, "list").contains("org.example:todo-recipes:1.0.0    2 recipes"));

        // A coordinate without a version is rejected before any resolving.
        String twoParts = run(new Recipes(), -1, "jar", "install", "org.example:todo-recipes");
        assertTrue(twoParts.contains("The GAV parameter must be a three part coordinate"), twoParts);
    }

    @Test
    void reinstallingReplacesTheOlderInstallAndDeletingWhatIsNotInstalledChangesNothing() throws Exception {
        run(new Recipes(), 0, "jar", "install", "org.example:todo-recipes:1.0.0", "--repository-url", repositoryUrl());
        // RELEASE resolves to 1.0.0 again, and the second install replaces the first, leaving one
        // artifact.
        run(new Recipes(), 0, "jar", "install", "org.example:todo-recipes:RELEASE", "--repository-url", repositoryUrl());
        assertEquals(1, new RecipeMarketplace().countByArtifact().size());

        // Deleting an artifact or a YAML file that is not installed changes nothing, so the one
        // artifact still counts 2 recipes.
        run(new Recipes(), 0, "jar", "delete", "org.example:not-installed");
        run(new Recipes(), 0, "yaml", "delete", dir.resolve("none.yml").toString());
        assertEquals(2, new RecipeMarketplace().countByArtifact().values().iterator().next());
    }

    @Test
    void incompleteYamlAndAnEmptyMarketplaceGetTheProgramsMessages() throws Exception {
        // YAML without displayName fails to install with exit code -1, and the message names the
        // missing field.
        String incomplete = run(new Recipes(), -1, "yaml", "install", yaml("NoDisplayName", null).toString());
        assertTrue(incomplete.contains("Failed to parse recipe YAML") && incomplete.contains("displayName"), incomplete);

        // Searching with nothing installed fails with exit code -1 rather than reporting no match.
        String search = run(new Recipes(), -1, "search", "todo");
        assertTrue(search.contains("No recipes are installed"), search);
    }
}
