package io.moderne.cli.commands;

import static io.moderne.cli.commands.ListRepositoriesTest.repo;
import static io.moderne.cli.commands.ListRepositoriesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.Build2;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.ModJava;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.audit.Audit;
import io.moderne.cli.commands.config.recipe.Recipes;
import io.moderne.cli.commands.devcenter.DevCenter;
import io.moderne.cli.commands.log.Log;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.modjava.commands.study.Xlsx;
import io.moderne.stubs.TenantServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.SearchResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * The recipe run and what reads its results (study, run-history, audit, log, devcenter), and the
 * afterburner, as Mod joins them. A run on a repository that is not public ends in the licence
 * message; what runs behind the licence check is called as the run command calls it.
 */
public class RecipeRunTest {

    /**
     * Replaces a text in plain files, or marks the files that hold it when no replacement is given;
     * each file found is a row of its data table.
     */
    public static class ReplaceText extends Recipe {
        /**
         * The text to look for; replace stays null when the YAML gives no replace, which turns the
         * recipe into a search.
         */
        String find;
        @Nullable
        String replace;
        /**
         * Each file found adds one row here; study lists the rows under the field names sourcePath
         * and text.
         */
        final DataTable<Found> found = new DataTable<>("org.example.FoundText", null);

        public static class Found {
            @Column(displayName = "Source path", description = "The file holding the text.")
            String sourcePath;
            @Column(displayName = "Text", description = "The text found.")
            String text;

            Found(String sourcePath, String text) {
                this.sourcePath = sourcePath;
                this.text = text;
            }
        }

        @Override
        public String getDisplayName() {
            return "Replace text";
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor() {
            return new TreeVisitor<Tree, ExecutionContext>() {
                @Override
                public Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                    // Only plain text files that hold the text and carry no SearchResult marker
                    // yet are handled, so a file already marked by an earlier visit gets no second
                    // row or marker.
                    if (tree instanceof PlainSourceFile file && file.getText().contains(find) &&
                        file.getMarkers().findFirst(SearchResult.class).isEmpty()) {
                        // The row goes in before the branch, so a replacing run and a searching
                        // run both fill the data table.
                        found.insertRow(ctx, new Found(file.getSourcePath().toString(), find));
                        return replace == null ?
                                file.withMarkers(file.getMarkers().add(new SearchResult(Tree.randomId(), null))) :
                                file.withText(file.getText().replace(find, replace));
                    }
                    return tree;
                }
            };
        }
    }

    @TempDir
    Path home;

    @TempDir
    Path dir;

    /**
     * The repository made in setup; tests read its .moderne directory for run output.
     */
    Path one;

    @BeforeEach
    void repositoryBuiltWithRecipesInstalled() throws Exception {
        System.setProperty("user.home", home.toString());
        one = repo(dir, "one", "https://github.com/acme/one.git");
        // Written after the initial commit, so notes.txt is not committed, yet the build still
        // takes it in, as the data table rows naming notes.txt show.
        Files.writeString(one.resolve("notes.txt"), "keep TODO list\n");
        // Two recipe documents split by ---: ReplaceTodo gives find and replace, and FindTodo
        // gives only find, so its replace stays null. The $ names the nested ReplaceText class by
        // its binary name.
        Path yaml = Files.writeString(home.resolve("rewrite.yml"), "type: specs.dorlerio.org/v1beta/recipe\n" +
                "name: org.example.ReplaceTodo\ndisplayName: Replace TODO\ndescription: Replaces TODO.\nrecipeList:\n" +
                "  - io.moderne.cli.commands.RecipeRunTest$ReplaceText:\n      find: TODO\n      replace: DONE\n---\n" +
                "type: specs.dorlerio.org/v1beta/recipe\nname: org.example.FindTodo\ndisplayName: Find TODO\ndescription: Finds TODO.\nrecipeList:\n" +
                "  - io.moderne.cli.commands.RecipeRunTest$ReplaceText:\n      find: TODO\n");
        // Recipes are installed and the repository built in this order for every test, so each one
        // starts with the recipes available and a build whose LST a run can load.
        run(new Recipes(), 0, "yaml", "install", yaml.toString());
        run(new io.moderne.cli.commands.build.Build(), 0, dir.toString());
    }

    /**
     * What `mod run` does for a repository once the licence check passed: the mod-java run into
     * the run's directory, then the run recorded in the activity log.
     */
    String runBehindTheLicenceCheck(String recipe) throws Exception {
        return runBehindTheLicenceCheck(IdGenerator.randomId(), recipe);
    }

    /**
     * Taking the run id as an argument lets a test choose ids whose order it then checks.
     */
    String runBehindTheLicenceCheck(String runId, String recipe) throws Exception {
        // Setup makes exactly one repository under dir, so the first one found is it.
        Repository repository = new io.moderne.cli.RepositoryGroup(dir, new RepositorySelector()).findRepositories(new org.dorlerio.polyglot.NoopProgressBar()).get(0);
        Build2 build = repository.latestBuild();
        // The directory made here is where tests later find the output, under .moderne/run/<runId>
        // of the repository.
        Path outDir = repository.mkdir(repository.recipeRunDir(runId));
        long start = System.nanoTime();
        // Runs the recipe on the LST of the latest build. Its counts are then read from
        // recipe-run-result.properties, which the run leaves in outDir.
        ModJava.builder(outDir, outDir.resolve("run.log"), 0).build().runRecipe(build.getLstPath(), recipe, null, null, null, false);
        Properties result = new Properties();
        try (InputStream in = Files.newInputStream(outDir.resolve("recipe-run-result.properties"))) {
            result.load(in);
        }
        // recordActivity is private, so it is looked up by reflection. The parameter types must
        // match its signature exactly, or getDeclaredMethod throws NoSuchMethodException; a change
        // to that signature must be mirrored here.
        Method record = Run.class.getDeclaredMethod("recordActivity", ActivityLog.class, String.class, Path.class, String.class, Map.class,
                Repository.class, ActivityLog.Outcome.class, long.class, Build2.class, PrometheusMeterRegistry.class, Long.class, Long.class, Integer.class);
        record.setAccessible(true);
        // A null receiver works only because the method is static. The search result, error and
        // data table counts come from the properties file read above, and a fresh registry keeps
        // these metrics out of anything a test reads.
        record.invoke(null, new ActivityLog(), runId, outDir, recipe, null, repository, ActivityLog.Outcome.Success, start, build,
                new PrometheusMeterRegistry(PrometheusConfig.DEFAULT), Long.parseLong(result.getProperty("searchResults")),
                Long.parseLong(result.getProperty("errors")), Integer.parseInt(result.getProperty("dataTables")));
        return runId;
    }

    @Test
    void runOnAPrivateRepositoryEndsInTheLicenceMessage() throws Exception {
        int port;
        // Binding port 0 picks a free port; it is released so the tenant server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path data = Files.writeString(dir.resolve("tenant.json"), "{\"tokens\": [{\"token\": \"t0k3n\"}]}");
        TenantServer.main(new String[]{Integer.toString(port), data.toString()});
        // The configured tenant uses the same token that the tenant data lists, so the server
        // accepts the calls and the run gets as far as the licence check.
        ConfigKeys.TENANT.set(new Tenant(URI.create("http://localhost:" + port).toURL(),
                URI.create("http://127.0.0.1:" + port).toURL(), "t0k3n", false));

        // The run announces the recipe, then stops with exit code -1 and the licence message, and
        // no fix.patch appears anywhere under the repository's .moderne directory.
        String out = run(new Mod(), -1, "run", dir.toString(), "--recipe", "ReplaceTodo");

        assertTrue(out.contains("Running recipe org.example.ReplaceTodo"), out);
        assertTrue(out.contains("A valid license is required"), out);
        assertTrue(out.contains("a license is required"), out);
        try (Stream<Path> files = Files.walk(one.resolve(".moderne"))) {
            assertTrue(files.noneMatch(f -> f.endsWith("fix.patch")), out);
        }
    }

    @Test
    void theActiveRecipeSetBySearchIsTheOneTheRunTakes() {
        // The search term replace matches ReplaceTodo, and answering y sets it as the active
        // recipe that --active-recipe then runs.
        RecipesTest.answering("y\n", new Mod(), 0, "config", "recipes", "search", "replace");

        String out = run(new Mod(), -1, "run", dir.toString(), "--active-recipe");
        assertTrue(out.contains("Running recipe org.example.ReplaceTodo") && out.contains("a license is required"), out);
    }

    @Test
    void behindTheLicenceCheckTheRunWritesPatchesDataTablesAndItsRecord() throws Exception {
        String runId = runBehindTheLicenceCheck("org.example.ReplaceTodo");
        Path runDir = one.resolve(".moderne/run").resolve(runId);
        assertTrue(Files.readString(runDir.resolve("fix.patch")).contains("-keep TODO list\n+keep DONE list"));
        // A replacing run still writes a data table row, since the row goes in before the
        // replacement.
        assertTrue(Files.readString(runDir.resolve("datatables/org.example.FoundText.dt")).contains("notes.txt,TODO"));
        assertTrue(Files.readString(runDir.resolve("recipe.properties")).contains("org.dorlerio.recipe=org.example.ReplaceTodo"));
        assertEquals("org.example.ReplaceTodo", new ActivityLog().runs(runId).get(0).getRecipe());

        String search = runBehindTheLicenceCheck("org.example.FindTodo");
        // The search-only recipe leaves the text as it was and marks the line with ~~> in
        // search.patch.
        assertTrue(Files.readString(one.resolve(".moderne/run").resolve(search).resolve("search.patch")).contains("+~~>keep TODO list"));
    }

    @Test
    void recipeOptionsAreParsedFromP() {
        Run run = new Run();
        // -P accepts the key=value pair both as a separate argument and attached to the flag, and
        // each becomes one entry of recipeOptions.
        new CommandLine(run).parseArgs(dir.toString(), "--recipe", "X", "-P", "find=TODO", "-Preplace=DONE");
        assertEquals(Map.of("find", "TODO", "replace", "DONE"), run.recipeOptions);
    }

    @Test
    void studyCombinesTheDataTableOfTheLastRun() throws Exception {
        runBehindTheLicenceCheck("org.example.FindTodo");

        Path csv = dir.resolve("found.csv");
        // CSV output takes its header from the row's field names, followed by one row for the one
        // file found.
        String out = run(new Mod(), 0, "study", dir.toString(), "--last-recipe-run", "--data-table", "org.example.FoundText", "--csv", "-o", csv.toString());
        assertTrue(out.contains("Found recipe run"), out);
        assertEquals("sourcePath,text\nnotes.txt,TODO\n", Files.readString(csv));

        // The trailing sourcePath limits the JSON to that column, so text must be absent.
        String json = run(new Mod(), 0, "study", dir.toString(), "--last-recipe-run", "--data-table", "org.example.FoundText", "--json", "sourcePath");
        assertTrue(json.contains("\"sourcePath\" : \"notes.txt\"") && !json.contains("\"text\""), json);

        String template = run(new Mod(), 0, "study", dir.toString(), "--last-recipe-run", "--data-table", "org.example.FoundText", "--json",
                "--template", "{{range .}}{{.sourcePath}} has {{.text}}{{end}}");
        assertTrue(template.contains("notes.txt has TODO"), template);

        Path xlsx = dir.resolve("found.xlsx");
        // With neither --csv nor --json, the file written to -o is read back as a spreadsheet
        // whose first row holds the headers.
        run(new Mod(), 0, "study", dir.toString(), "--last-recipe-run", "--data-table", "org.example.FoundText", "-o", xlsx.toString());
        assertEquals(List.of(List.of("sourcePath", "text"), List.of("notes.txt", "TODO")), Xlsx.read(xlsx));
    }

    @Test
    void studyOfADataTableTheRunDidNotMakeWritesNothing() throws Exception {
        runBehindTheLicenceCheck("org.example.FindTodo");
        Path csv = dir.resolve("none.csv");
        // A data table the run did not make still exits 0, with a spelling hint and no output
        // file.
        String out = run(new Mod(), 0, "study", dir.toString(), "--last-recipe-run", "--data-table", "org.example.Missing", "--csv", "-o", csv.toString());
        assertTrue(out.contains("Double-check that the data table name was spelled correctly"), out);
        assertFalse(Files.exists(csv));
        run(new Mod(), 0, "study", dir.toString(), "--last-recipe-run", "--data-table", "org.example.Missing", "--json");

        // Leaving out --data-table fails with exit code -1, and the output lists the tables that
        // are available, each after a > sign.
        String unnamed = run(new Mod(), -1, "study", dir.toString(), "--last-recipe-run");
        assertTrue(unnamed.contains("> org.example.FoundText") && unnamed.contains("Data table name must be provided"), unnamed);
    }

    @Test
    void theLastRecipeRunIsTheGreatestRunIdOfTheGroup() throws Exception {
        // The first id is greater than the second as text at an earlier character, despite its
        // smaller suffix, so the last recipe run is chosen by the greatest id and not by the order
        // in which the runs were made.
        runBehindTheLicenceCheck("20250102000000-aaaaa", "org.example.FindTodo");
        runBehindTheLicenceCheck("20250101000000-zzzzz", "org.example.ReplaceTodo");
        Path csv = dir.resolve("found.csv");
        String out = run(new Mod(), 0, "study", dir.toString(), "--last-recipe-run", "--data-table", "org.example.FoundText", "--csv", "-o", csv.toString());
        assertTrue(out.contains("Found recipe run 20250102000000-aaaaa"), out);
        String byId = run(new Mod(), 0, "study", dir.toString(), "--recipe-run", "20250101000000-zzzzz", "--data-table", "org.example.FoundText", "--csv", "-o", csv.toString());
        assertFalse(byId.contains("Found recipe run"), byId);
        assertEquals("sourcePath,text\nnotes.txt,TODO\n", Files.readString(csv));
    }

    @Test
    void runHistoryListsTheRuns() throws Exception {
        String runId = runBehindTheLicenceCheck("org.example.FindTodo");
        String out = run(new Mod(), 0, "run-history", dir.toString());
        // The text listing numbers the runs from [1] and shows each run's recipe and the data
        // tables it made.
        assertTrue(out.contains("[1] " + runId) && out.contains("org.example.FindTodo") && out.contains("org.example.FoundText"), out);
        String json = run(new Mod(), 0, "run-history", dir.toString(), "--json");
        assertTrue(json.contains("\"" + runId + "\"") && json.contains("\"recipeId\" : \"org.example.FindTodo\""), json);
    }

    @Test
    void auditListsTheBuildsAndRunsOfTheActivityLog() throws Exception {
        runBehindTheLicenceCheck("org.example.FindTodo");
        // --streaming is required here: without it, the runs listing fails with exit code -1.
        String builds = run(new Mod(), 0, "audit", "builds", "list", dir.toString(), "--streaming");
        assertTrue(builds.contains("[1 of 1]") && builds.contains("+ acme/one@main"), builds);
        String runs = run(new Mod(), 0, "audit", "runs", "list", dir.toString(), "--streaming");
        assertTrue(runs.contains("+ acme/one@main") && runs.contains("org.example.FindTodo"), runs);

        String notStreaming = run(new Audit(), -1, "runs", "list", dir.toString());
        assertTrue(notStreaming.contains("only supported in --streaming mode"), notStreaming);
    }

    @Test
    void logBundlesTheBuildAndRunLogsWithTheirManifests() throws Exception {
        String runId = runBehindTheLicenceCheck("org.example.ReplaceTodo");
        Path zip = dir.resolve("logs.zip");
        // Builds and runs are added to the same zip, which gets a builds/ and a runs/ tree, each
        // with its own manifest.csv.
        run(new Mod(), 0, "log", "builds", "add", dir.toString(), zip.toString(), "--last-build");
        run(new Mod(), 0, "log", "runs", "add", dir.toString(), zip.toString(), "--last-run");

        try (ZipFile bundle = new ZipFile(zip.toFile())) {
            List<String> names = new ArrayList<>();
            bundle.stream().forEach(e -> names.add(e.getName()));
            assertTrue(names.stream().anyMatch(n -> n.startsWith("builds/acme/one/") && n.endsWith("/build.log")), names.toString());
            assertTrue(names.contains("runs/acme/one/" + runId + "/run.log"), names.toString());
            String builds = new String(bundle.getInputStream(bundle.getEntry("builds/manifest.csv")).readAllBytes());
            assertTrue(builds.startsWith("buildId,") && builds.contains("acme/one"), builds);
            String runs = new String(bundle.getInputStream(bundle.getEntry("runs/manifest.csv")).readAllBytes());
            assertTrue(runs.contains(runId) && runs.contains("org.example.ReplaceTodo"), runs);
        }

        // Without --last-build picocli rejects the call as missing a required option, with exit
        // code 2.
        String missing = run(new Log(), 2, "builds", "add", dir.toString(), zip.toString());
        assertTrue(missing.contains("Missing required option: '--last-build'"), missing);
    }

    @Test
    void afterburnerPostProcessesTheLstsAndRunsStillLoadThem() throws Exception {
        // After post-processing, a run must still load the LSTs and write its fix.patch.
        String out = run(new Mod(), 0, "afterburner", dir.toString());
        assertTrue(out.contains("Post-processed the LSTs of 1 repository"), out);
        String runId = runBehindTheLicenceCheck("org.example.ReplaceTodo");
        assertTrue(Files.exists(one.resolve(".moderne/run").resolve(runId).resolve("fix.patch")));
    }

    @Test
    void devcenterShowsTheLicenceMessageThenWritesTheDashboardsFromTheRunData() throws Exception {
        runBehindTheLicenceCheck("org.example.FindTodo");
        // ReplaceTodo, named in the upgrades card, is never run in this test; FindTodo, in the
        // security card, ran once and found one occurrence.
        Files.writeString(Files.createDirectories(dir.resolve(".moderne")).resolve("organization.yml"), "name: ACME\nnoLstRepositories: []\ndevCenter:\n" +
                "  upgradesAndMigrations:\n  - title: TODOs\n    measures:\n    - name: Replaced\n      recipe: {id: org.example.ReplaceTodo}\n" +
                "  security:\n    name: Security\n    measures:\n    - recipe: {id: org.example.FindTodo}\n");

        // DevCenter exits 0 even after showing the licence message, and it still writes the HTML
        // and spreadsheet from the run data already present.
        String out = run(new DevCenter(), 0, "run", dir.toString());

        assertTrue(out.contains("A valid license is required"), out);
        String html = Files.readString(dir.resolve("devcenter.html"));
        assertTrue(html.contains("DevCenter - ACME") && html.contains("<td>Find TODO</td><td>1</td>"), html);
        List<List<String>> sheet = Xlsx.read(dir.resolve("devcenter.xlsx"));
        // The header row holds Repository, the upgrades card's title, and FindTodo's display name
        // with (Occurrences); the repository's row shows 1 under that last column.
        assertEquals(List.of("Repository", "TODOs", "Find TODO (Occurrences)"), sheet.get(0));
        assertEquals("1", sheet.get(1).get(2), sheet.toString());
    }
}
