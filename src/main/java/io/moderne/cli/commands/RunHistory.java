/*
 * Collects the recipe runs stored under each partition's run directory and prints them as JSON or
 * as numbered text, largest run directory name first. A run directory counts only if it holds
 * recipe.properties. Each run supplies a recipe id, its other properties as options, and the names
 * of its data table files that are not on Run's ignore list. Runs are kept in a map sorted by
 * directory name. With --most-recent, only the highest-named run per recipe id survives, and the
 * removed runs are counted in a closing note. JSON mode also makes isOutputEnabled return false.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "run-history", header = "Get information about the most recent recipe runs. This will be transitioning to @|bold mod audit runs list|@ eventually. " +
        "A deprecation notice will be added here when we suggest adopting the alternative.", description = "", descriptionHeading = " ")
public class RunHistory extends MultiRepositoryCommand implements Runnable {

    @CommandLine.Option(names = "--most-recent", description = "Only show the most recent run of each recipe.")
    public boolean mostRecent;

    @CommandLine.Option(names = "--partition", arity = "0..*",
            description = "(INCUBATING) The name of the partitions to retrieve history on. If not specified, the recipe will retrieve " +
                    "history on all partitions (or the whole repository if there are no partitions).")
    private @Nullable List<String> partitions;

    @CommandLine.Option(names = "--json", description = "(INCUBATING) Output the run history in JSON. The format of this JSON is unsettled at " +
            "this point, and the data structure" +
            "may change.")
    boolean json;

    /**
     * Returns false whenever --json is set, so any base-class output gated on this method is
     * switched off in JSON mode.
     */
    @Override
    public final boolean isOutputEnabled() {
        return !json;
    }

    @Override
    @SneakyThrows
    public void run() {
        List<Repository> repositories = listRepositories();
        printStep("Retrieving recipe run history");

        // Keyed by run directory name: the TreeMap sorts keys ascending, and descendingMap gives
        // both output forms the largest name first. A name already seen in an earlier partition is
        // replaced by the later one.
        NavigableMap<String, RecipeRunInputHistory> recipeRuns = new TreeMap<>();

        try (IndentProgressBar pb = createProgressBar()) {
            pb.setMax(repositories.size());
            for (Repository repo : repositories) {
                for (Repository r : repo.getPartitions(partitions)) {
                    Path runDirs = r.dotModerne().resolve("run");
                    if (Files.exists(runDirs)) {
                        // listFiles returns null when the path cannot be listed as a directory,
                        // which requireNonNull turns into a NullPointerException. The reverse name
                        // order here has no effect on the output, since the map sorts the keys.
                        Arrays.stream(Objects.requireNonNull(runDirs.toFile().listFiles()))
                                .sorted(Comparator.comparing(File::getName).reversed())
                                .forEach(runDir -> {
                                    Path recipeProperties = runDir.toPath().resolve("recipe.properties");
                                    // Run directories without recipe.properties are skipped
                                    // silently.
                                    if (Files.exists(recipeProperties)) {
                                        Properties props = new Properties();
                                        try (InputStream in = Files.newInputStream(recipeProperties)) {
                                            props.load(in);
                                            // The recipe id is read from one key and defaults to
                                            // "unknown". Every other property becomes an option,
                                            // kept in a TreeMap so the -P options print in key
                                            // order.
                                            String recipeId = (String) props.getOrDefault("org.dorlerio.recipe", "unknown");
                                            TreeMap<String, Object> recipeOptions = new TreeMap<>();
                                            props.forEach((key, value) -> {
                                                if (!"org.dorlerio.recipe".equals(key)) {
                                                    recipeOptions.put(((String) key), value);
                                                }
                                            });

                                            List<String> dataTablesProduced = new ArrayList<>();
                                            if (Files.exists(runDir.toPath().resolve("datatables"))) {
                                                // Only files ending in .dt are listed; each name
                                                // loses its suffix, and names in
                                                // Run.ignoredDataTables are dropped.
                                                for (String dt : Objects.requireNonNull(runDir.toPath().resolve("datatables").toFile().list((dir, name) -> name.endsWith(".dt")))) {
                                                    dt = dt.replaceAll(".dt$", "");
                                                    if (!Run.ignoredDataTables.contains(dt)) {
                                                        dataTablesProduced.add(dt);
                                                    }
                                                }
                                            }

                                            recipeRuns.put(runDir.getName(), new RecipeRunInputHistory(
                                                    recipeId,
                                                    recipeOptions,
                                                    dataTablesProduced
                                            ));
                                        } catch (IOException e) {
                                            // The forEach lambda cannot throw a checked
                                            // IOException, so it is wrapped; this ends the whole
                                            // command instead of skipping one run.
                                            throw new UncheckedIOException(e);
                                        }
                                    }
                                });
                    }
                }
                // The count is the size of the map, which merges runs from every partition read so
                // far.
                pb.finish(String.format("Retrieved %d run%s from history", recipeRuns.size(),
                        recipeRuns.size() == 1 ? "" : "s"));
            }
        }

        Set<String> omitted = new HashSet<>();
        // Walks runs largest name first, keeping the first run seen for each recipe id and marking
        // the rest. Example: runs b and a, both for recipe X, keep b and omit a. Only the recipe
        // id is compared, not the options.
        if (mostRecent) {
            Set<String> seenIds = new HashSet<>();
            for (Map.Entry<String, RecipeRunInputHistory> entry : recipeRuns.descendingMap().entrySet()) {
                if (!seenIds.add(entry.getValue().getRecipeId())) {
                    omitted.add(entry.getKey());
                }
            }
            recipeRuns.keySet().removeAll(omitted);
        }

        if (json) {
            try {
                // writeValues opens a sequence writer on the command's output stream; the single
                // value written is the map in descending key order, pretty-printed.
                new ObjectMapper().writerWithDefaultPrettyPrinter().writeValues(spec.commandLine()
                        .getOut()).write(recipeRuns.descendingMap());
            } catch (IOException e) {
                throw new CommandException("Unable to create JSON output of run history", e);
            }
        } else {
            // Numbering starts at 1 for the run with the largest name.
            int i = 1;
            for (Map.Entry<String, RecipeRunInputHistory> entry : recipeRuns.descendingMap().entrySet()) {
                RecipeRunInputHistory run = entry.getValue();
                // The space before the options is added only when options exist. Example: options
                // {a=1, b=2} print as "-Pa=1 -Pb=2" after the recipe id.
                spec.commandLine().getOut().println(Ansi.ansi().render(String.format("@|bold [%d] %s|@ %s%s%s",
                        i++,
                        entry.getKey(),
                        run.getRecipeId(),
                        run.getRecipeOptions().isEmpty() ? "" : " ",
                        run.getRecipeOptions().entrySet().stream()
                                .map(opt -> String.format("-P%s=%s", opt.getKey(), opt.getValue()))
                                .collect(Collectors.joining(" "))
                )));
                spec.commandLine().getOut().println("      Data tables produced:");
                // Duplicate names are collapsed and each is indented; a run with no data tables
                // prints an empty line.
                spec.commandLine().getOut().println(entry.getValue().dataTablesProduced.stream()
                        .distinct()
                        .map(s -> "          " + s)
                        .collect(Collectors.joining("\n")));
            }
            // The next-step hint appears only when at least one run remains, and it embeds the
            // command's path value.
            if (!recipeRuns.isEmpty()) {
                printNextSteps(Collections.singletonList(Ansi.ansi()
                        .render(String.format("Run @|bold mod study %s --recipe-run <RUN-ID> --data-table <DATA-TABLE>|@ to examine the data tables produced by the recipe run.", path))));
            }

            // Reached only when --most-recent removed runs.
            if (!omitted.isEmpty()) {
                spec.commandLine().getOut().println(String.format("%d run%s were omitted because there are more recent runs for the same inputs", omitted.size(), omitted.size() == 1 ? "" : "s"));
            }
        }
    }

    /**
     * Represents a single run of a Recipe
     */
    @Data
    private static final class RecipeRunInputHistory {
        /**
         * Recipe id from recipe.properties, or "unknown" when the key is absent.
         */
        private final String recipeId;
        /**
         * All other properties from recipe.properties, held in key order because they are built as
         * a TreeMap.
         */
        private final Map<String, Object> recipeOptions;
        /**
         * Data table names without the .dt suffix, in file listing order; the text output removes
         * duplicates with distinct.
         */
        private final List<String> dataTablesProduced;
    }
}
