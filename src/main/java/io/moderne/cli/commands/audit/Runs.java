/*
 * Implements a "runs list" command that only works in streaming mode. It collects subdirectory
 * names from each repository partition's run folder into one descending, de-duplicated set. For
 * each name it prints a numbered header and asks the activity log for its runs. When runs exist,
 * the rest of the header line is a single-line JSON record built from the first run: recipe,
 * display name from the recipe marketplace, and options. One "+" or "!" line per run follows.
 * Without --streaming, run throws.
 */
package io.moderne.cli.commands.audit;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.dorlerio.config.RecipeDescriptor;

import picocli.CommandLine;

/**
 * Parent command only: it groups the list subcommand under "runs" and adds no behaviour itself.
 */
@CommandLine.Command(name = "runs", header = "(INCUBATING) Perform an audit of recent recipe running activity.",
        description = "Sources information from the activity log kept locally to provide reports on recipe running activity.",
        subcommands = {
                Runs.ListRuns.class
        })
public class Runs extends StandardCommand {

    @CommandLine.Command(name = "list", header = "(INCUBATING) Prints recipe run activity to standard output.",
            description = "Provides a form of recipe run activity that can be directly consumed by reading standard output.")
    public static class ListRuns extends MultiRepositoryCommand {

        /**
         * Stays false unless the flag is given, in which case run throws instead of auditing.
         */
        @CommandLine.Option(names = "--streaming",
                description = "(INCUBATING) Stream results from the audit to the console as they are produced. This is intended to be machine readable for the creation of incremental experiences like usage search in the IDE.")
        @Nullable
        private boolean streaming;

        @Override
        public final boolean isOutputEnabled() {
            return !streaming;
        }

        @Override
        @SneakyThrows
        public void run() {
            if (streaming) {
                List<Repository> repositories = listRepositories();
                printStep("Performing audit of recent recipe runs");
                try (IndentProgressBar progressBar = createProgressBar()) {
                    progressBar.setMax(repositories.size());
                    // Descending string order and de-duplication work as in the builds audit: a
                    // name found in several partitions is listed once.
                    Set<String> versions = new TreeSet<>(Comparator.<String>naturalOrder().reversed());
                    for (Repository repo : repositories) {
                        for (Repository current : repo.getPartitions()) {
                            Path runDir = current.dotModerne().resolve("run");
                            if (Files.exists(runDir)) {
                                // requireNonNull makes an unreadable or non-directory run path
                                // fail the command rather than be skipped.
                                for (File file : Objects.requireNonNull(runDir.toFile().listFiles())) {
                                    if (file.isDirectory()) {
                                        versions.add(file.getName());
                                    }
                                }
                            }
                        }
                    }

                    // The marketplace and log are created once and reused for every name, not once
                    // per run.
                    RecipeMarketplace marketplace = new RecipeMarketplace();
                    ActivityLog log = new ActivityLog();

                    int i = 0;
                    PrintWriter out = spec.commandLine().getOut();
                    for (String version : versions) {
                        // print, not println: the header shares its line with the JSON record, or
                        // with the bare newline printed when the log has no runs.
                        out.print("[" + (i + 1) + " of " + versions.size() + "] " + version + " ");
                        List<ActivityLog.Run> versionRuns = log.runs(version);
                        if (versionRuns != null) {
                            for (int j = 0; j < versionRuns.size(); j++) {
                                ActivityLog.Run run = versionRuns.get(j);
                                // The JSON record is written only for the first run of each name,
                                // so every later run adds just its "+" or "!" line.
                                if (j == 0) {
                                    try {
                                        StringWriter writer = new StringWriter();
                                        //noinspection DataFlowIssue
                                        RecipeDescriptor descriptor = marketplace.findRecipe(run.getRecipe());
                                        // The LinkedHashMap keeps keys in insertion order, so the
                                        // JSON always reads recipe, displayName, recipeOptions for
                                        // whichever keys are present.
                                        new ObjectMapper().writer().writeValues(writer).write(
                                                new LinkedHashMap<String, Object>() {{
                                                    // The recipe key is left out entirely when the run
                                                    // has no recipe, rather than written as null.
                                                    if (run.getRecipe() != null) {
                                                        put("recipe", run.getRecipe());
                                                    }
                                                    put("displayName", descriptor == null ? "Unknown" : descriptor.getDisplayName());
                                                    // Options are written only when there is at least
                                                    // one, so an empty map produces no recipeOptions
                                                    // key.
                                                    if (run.getRecipeOptions() != null && !run.getRecipeOptions().isEmpty()) {
                                                        put("recipeOptions", run.getRecipeOptions());
                                                    }
                                                }}
                                        );
                                        // Each carriage return or line feed in the written text
                                        // becomes the two characters \r or \n, so the record stays
                                        // on the header's line and a reader can take one line per
                                        // record.
                                        out.println(writer.toString().replace("\r", "\\r").replace("\n", "\\n"));
                                    } catch (IOException e) {
                                        // A serialization failure aborts the whole audit instead
                                        // of skipping this name.
                                        throw new CommandException("Unable to create JSON output of run history", e);
                                    }
                                }
                                String displayName = run.getRepositoryPath() + "@" + run.getRepositoryBranch();
                                switch (run.getOutcome()) {
                                    case Success:
                                    case Downloaded:
                                        out.println("+ " + displayName);
                                        break;
                                    case NoLst:
                                    case Failure:
                                    case MetadataOnly:
                                    case InvalidScmMetadata:
                                        out.println("! " + displayName);
                                        break;
                                    default:
                                        // Ignore
                                        break;
                                }
                            }
                        } else {
                            // Ends the header line that print left open, so the next header starts
                            // on its own line.
                            out.println();
                        }
                        i++;
                    }
                }
            } else {
                throw CommandException
                        .builder("This command is only supported in --streaming mode currently.")
                        .showCause(false).build();
            }
        }
    }
}
