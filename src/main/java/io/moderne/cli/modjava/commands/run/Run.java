/*
 * Builds a recipe from every installed recipe jar and YAML file, validates its options,
 * deserializes the source files of the LST jar and runs the recipe over them in memory. It then
 * turns the changeset and data table store into files under the target directory. run() drives the
 * sequence and updates the remote progress bar message at each stage. recipe(), sourceFiles(),
 * searchDiff() and writeDataTables() each handle one stage. Class loaders opened by recipe() are
 * collected in a list that run() closes only at the end.
 */
package io.moderne.cli.modjava.commands.run;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import io.moderne.cli.CommandException;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.recipe.ActiveRecipe;
import io.moderne.cli.recipe.CliRecipeClassLoader;
import io.moderne.cli.recipe.IdeRecipe;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.DataTableStore;
import org.dorlerio.ExecutionContext;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.PrintOutputCapture;
import org.dorlerio.Recipe;
import org.dorlerio.RecipeRun;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.Validated;
import org.dorlerio.config.Environment;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.config.YamlResourceLoader;
import org.dorlerio.internal.InMemoryDiffEntry;
import org.dorlerio.internal.InMemoryLargeSourceSet;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.polyglot.ProgressBar;
import org.eclipse.jgit.lib.FileMode;

/**
 * Runs one recipe over the source files of an LST jar and writes what it found into the run's
 * directory: fix.patch (the changes), search.patch (the changes and the search results, marked
 * ~~>), datatables/NAME.dt (the rows of each data table, as CSV after a few "# @" metadata lines),
 * recipe.properties (the recipe and its options) and recipe-run-result.properties (the counts the
 * run command reads back).
 */
@RequiredArgsConstructor
public class Run extends ModJavaCommand {
    private final Path targetDir;
    private final Path lstJar;

    /**
     * The feature.inlineDiff setting.
     */
    private final boolean inlineDiff;

    private final @Nullable Path mavenSettings;
    private final boolean noMavenCentral;
    private final RecipeRunInput recipeRunInput;
    /**
     * Keyed by option name. When null or empty, the recipe keeps its defaults. Each entry is also
     * stored in recipe.properties as String.valueOf of its value.
     */
    private final @Nullable Map<String, Object> options;

    /**
     * Each file with results is reported to the calling command as soon as it is known.
     */
    private final boolean streaming;

    private final @Nullable String dotnetExecutable;

    /**
     * The --recipe NAME or the --active-recipe flag.
     */
    @RequiredArgsConstructor
    public static class RecipeRunInput {
        /**
         * Name to look up in the marketplace. When activeRecipe is true, it is replaced by the
         * active listing's name, unless that listing is an IDE recipe.
         */
        private final @Nullable String recipe;
        private final boolean activeRecipe;
    }

    @Override
    public void run() {
        // Holds one class loader per recipe jar. They stay open while the recipe runs, since its
        // classes are loaded through them.
        List<URLClassLoader> classLoaders = new ArrayList<>();
        try (ProgressBar progressBar = progressBar()) {
            progressBar.setExtraMessage("Loading recipe");
            Recipe recipe = recipe(classLoaders);
            log("Running recipe " + recipe.getName() + (options == null || options.isEmpty() ? "" : " with options " + options));

            // Keeps every error handed to the execution context's error callback; its size becomes
            // the errors count of the result file.
            List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
            ExecutionContext ctx = new InMemoryExecutionContext(errors::add);
            List<Validated<Object>> validations = new ArrayList<>();
            // Validation runs before the LST is loaded, so a missing required option fails fast.
            // Each failure is reported as the property name and its message, joined with
            // semicolons.
            recipe.validateAll(ctx, validations);
            List<String> invalid = validations.stream().flatMap(v -> v.failures().stream())
                    .map(f -> f.getProperty() + " " + f.getMessage()).collect(Collectors.toList());
            if (!invalid.isEmpty()) {
                throw new CommandException("Recipe " + recipe.getName() + " is not valid: " + String.join("; ", invalid),
                        "Pass each required option with -P<name>=<value>");
            }

            progressBar.setExtraMessage("Loading LST");
            List<SourceFile> sourceFiles = sourceFiles();
            log("Loaded " + sourceFiles.size() + " source files from " + lstJar);

            progressBar.setExtraMessage("Running recipe");
            // The recipe runs over all the source files at once. The changeset and data table
            // store of the returned run feed every output below.
            RecipeRun run = recipe.run(new InMemoryLargeSourceSet(sourceFiles), ctx);

            // The target directory is created even when nothing is found, because both properties
            // files are always written into it.
            Files.createDirectories(targetDir);
            StringBuilder fix = new StringBuilder();
            StringBuilder search = new StringBuilder();
            boolean searchResults = false;
            int filesWithResults = 0;
            for (Result result : run.getChangeset().getAllResults()) {
                String diff = result.diff(null, PrintOutputCapture.MarkerPrinter.SANITIZED);
                String searchDiff = searchDiff(result);
                fix.append(diff);
                // search.patch takes the marked diff when a file has search markers and the plain
                // diff otherwise, so every result contributes to both patches.
                search.append(searchDiff == null ? diff : searchDiff);
                // Once any file has markers this stays true, and it decides whether search.patch
                // is written.
                searchResults |= searchDiff != null;
                // A file counts once whether it has a change, search markers or both. For example,
                // three results where one is neither changed nor marked give a count of two.
                if (!diff.isEmpty() || searchDiff != null) {
                    filesWithResults++;
                    // A deleted file has no after state, so its before state supplies the path.
                    SourceFile file = result.getAfter() == null ? result.getBefore() : result.getAfter();
                    log("Results in " + file.getSourcePath());
                    if (streaming) {
                        // With streaming on, each path is sent to the calling command as soon as
                        // it is counted, before any patch is written.
                        progressBar.intermediateResult(file.getSourcePath().toString());
                    }
                }
            }
            // fix.patch is written only when at least one diff is non-empty.
            if (fix.length() > 0) {
                Files.write(targetDir.resolve("fix.patch"), fix.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (searchResults) {
                Files.write(targetDir.resolve("search.patch"), search.toString().getBytes(StandardCharsets.UTF_8));
            }
            int dataTables = writeDataTables(run.getDataTableStore());

            for (Throwable error : errors) {
                log("Recipe error: " + error);
            }

            Properties recipeProperties = new Properties();
            recipeProperties.setProperty("org.dorlerio.recipe", recipe.getName());
            if (options != null) {
                // Options are stored beside the recipe name under their own names.
                options.forEach((k, v) -> recipeProperties.setProperty(k, String.valueOf(v)));
            }
            store(recipeProperties, targetDir.resolve("recipe.properties"));

            Properties result = new Properties();
            // searchResults holds the number of files with results, not the number of markers.
            result.setProperty("searchResults", Integer.toString(filesWithResults));
            result.setProperty("errors", Integer.toString(errors.size()));
            result.setProperty("dataTables", Integer.toString(dataTables));
            store(result, targetDir.resolve("recipe-run-result.properties"));
            log("Found results in " + filesWithResults + " files; " + errors.size() + " errors; " + dataTables + " data tables");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Closing happens after all output is written. A failure to close one loader is
            // ignored, so the rest still close and any earlier exception is not replaced.
            for (URLClassLoader classLoader : classLoaders) {
                try {
                    classLoader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The active recipe chosen in the IDE, or the named recipe from the recipe marketplace, with
     * the options set.
     */
    private Recipe recipe(List<URLClassLoader> classLoaders) {
        // A null options map is treated as empty, so the recipe is returned without withOptions.
        Map<String, Object> opts = options == null ? Collections.emptyMap() : options;
        String name = recipeRunInput.recipe;
        if (recipeRunInput.activeRecipe) {
            RecipeListing listing = ActiveRecipe.load(targetDir);
            // An IDE recipe is prepared directly from its listing with the options and skips the
            // marketplace lookup.
            if (listing instanceof IdeRecipe) {
                return listing.prepare(Collections.emptyList(), opts);
            }
            name = listing.getName();
        }
        RecipeMarketplace marketplace = new RecipeMarketplace();
        // A missing name and an unknown name both end in the same not-found error; with a missing
        // name, the message shows null.
        RecipeDescriptor descriptor = name == null ? null : marketplace.findRecipe(name);
        if (descriptor == null) {
            throw new CommandException("Unable to find recipe " + name,
                    Ansi.ansi().render("Install it with @|bold mod config recipes|@").toString());
        }
        // Recipes of one install may name recipes of another, so every install is loaded.
        Set<Path> installs = new LinkedHashSet<>();
        // The chosen recipe's own install comes first. The set drops duplicate directories and
        // keeps that order.
        installs.add(Paths.get(descriptor.getSource()));
        marketplace.listByArtifact().values().forEach(recipes -> recipes.forEach(r -> installs.add(Paths.get(r.getSource()))));

        Environment.Builder env = Environment.builder();
        for (Path install : installs) {
            try (Stream<Path> files = Files.list(install)) {
                // Files are sorted by path, so scanning order is the same on every run. Files that
                // are neither jars nor YAML are skipped.
                for (Path file : files.sorted().collect(Collectors.toList())) {
                    String fileName = file.getFileName().toString();
                    if (fileName.endsWith(".jar")) {
                        // Each jar gets a class loader over that jar alone, registered for closing
                        // before its classes are scanned.
                        CliRecipeClassLoader classLoader = new CliRecipeClassLoader(file, Collections.singletonList(file));
                        classLoaders.add(classLoader);
                        env.scanJar(file, Collections.singletonList(file), classLoader);
                    } else if (fileName.endsWith(".yml") || fileName.endsWith(".yaml")) {
                        try (InputStream in = Files.newInputStream(file)) {
                            env.load(new YamlResourceLoader(in, file.toUri(), new Properties()));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Activation uses the name from the marketplace descriptor rather than the input name.
        Recipe recipe = env.build().activateRecipes(descriptor.getName());
        return opts.isEmpty() ? recipe : recipe.withOptions(opts);
    }

    /**
     * Every .lst file of the jar, in the order the jar lists them.
     */
    private List<SourceFile> sourceFiles() throws IOException {
        TreeSerializer serializer = TreeSerializer.builder().build();
        List<SourceFile> sourceFiles = new ArrayList<>();
        try (JarFile jar = new JarFile(lstJar.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Each .lst entry yields a collection of source files, appended whole in entry
                // order. Other entries are skipped.
                if (entry.getName().endsWith(".lst")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        sourceFiles.addAll(serializer.read(in));
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException("Unable to read " + entry.getName() + " of " + lstJar, e);
                    }
                }
            }
        }
        return sourceFiles;
    }

    /**
     * The diff of a file that a recipe marked as a search result, the marks printed as ~~> (or
     * ~~(description)~~>) in front of the file's text; null for a file without marks.
     */
    private static @Nullable String searchDiff(Result result) {
        SourceFile after = result.getAfter();
        if (after == null) {
            return null;
        }
        List<SearchResult> marks = after.getMarkers().getMarkers().stream()
                .filter(SearchResult.class::isInstance).map(SearchResult.class::cast).collect(Collectors.toList());
        if (marks.isEmpty()) {
            return null;
        }
        StringBuilder marked = new StringBuilder();
        // Each marker adds one prefix before the file text. For example, a marker without a
        // description followed by one described as found gives ~~>~~(found)~~> at the very start.
        for (SearchResult mark : marks) {
            marked.append(mark.getDescription() == null ? "~~>" : "~~(" + mark.getDescription() + ")~~>");
        }
        SourceFile before = result.getBefore();
        // The recipes of every change path are flattened into one ordered set without duplicates.
        Set<Recipe> recipes = new LinkedHashSet<>();
        result.getRecipesThatMadeChanges().forEach(recipes::addAll);
        // The diff compares the printed before text with the marked after text. A new file is
        // compared against empty content with FileMode.MISSING.
        try (InMemoryDiffEntry entry = new InMemoryDiffEntry(
                before == null ? null : before.getSourcePath(), after.getSourcePath(), null,
                before == null ? new byte[0] : before.printAll().getBytes(StandardCharsets.UTF_8),
                (marked + after.printAll()).getBytes(StandardCharsets.UTF_8), recipes,
                before == null ? FileMode.MISSING : FileMode.REGULAR_FILE, FileMode.REGULAR_FILE, false)) {
            return entry.getDiff(false);
        }
    }

    /**
     * One file for each data table that has rows; its columns are the row class's @Column fields.
     */
    private int writeDataTables(DataTableStore store) throws IOException {
        // Tables with no rows are skipped, so the return value counts only files actually written.
        int written = 0;
        Set<String> fileNames = new LinkedHashSet<>();
        for (DataTable<?> table : store.getDataTables()) {
            List<?> rows = store.getRows(table.getName(), table.getGroup()).collect(Collectors.toList());
            if (rows.isEmpty()) {
                continue;
            }
            List<Field> columns = new ArrayList<>();
            // Columns come from the first row's class and each superclass up to Object, with
            // subclass fields first. Only @Column fields are kept, and they are made accessible so
            // private fields can be read.
            for (Class<?> c = rows.get(0).getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Column.class)) {
                        f.setAccessible(true);
                        columns.add(f);
                    }
                }
            }
            String fileName = table.getName();
            // Names are made unique within this run by appending -2, -3 and so on; for example,
            // three tables named Changes give Changes, Changes-2 and Changes-3.
            for (int n = 2; !fileNames.add(fileName); n++) {
                fileName = table.getName() + "-" + n;
            }
            // The datatables directory only comes into being when some table has rows.
            Path file = Files.createDirectories(targetDir.resolve("datatables")).resolve(fileName + ".dt");
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // Both name lines use the table name even when the file name got a numeric suffix.
                // The group line appears only for grouped tables.
                writer.write("# @name " + table.getName() + "\n");
                writer.write("# @instanceName " + table.getName() + "\n");
                if (table.getGroup() != null) {
                    writer.write("# @group " + table.getGroup() + "\n");
                }
                CsvWriter csv = new CsvWriter(writer, new CsvWriterSettings());
                csv.writeHeaders(columns.stream().map(Field::getName).collect(Collectors.toList()));
                for (Object row : rows) {
                    Object[] values = new Object[columns.size()];
                    for (int i = 0; i < values.length; i++) {
                        try {
                            Object value = columns.get(i).get(row);
                            // Each cell is the field value's toString, or null when the field is
                            // null.
                            values[i] = value == null ? null : value.toString();
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    csv.writeRow(values);
                }
                csv.flush();
            }
            written++;
        }
        return written;
    }

    private static void store(Properties properties, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            // The null comment argument adds no comment of its own, though Properties.store still
            // writes its timestamp line.
            properties.store(out, null);
        }
    }
}
