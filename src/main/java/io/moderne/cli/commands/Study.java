/*
 * Combines one data table from a recipe run across every repository partition into a single file
 * and can print it to stdout. Without --data-table it lists the table names found in every
 * partition and fails. The output path defaults from the table name and format, an existing file
 * is deleted, and one ModJava instance studies each partition that has the run directory. With
 * --json and no -o, isOutputEnabled turns console output off and the JSON file is printed raw,
 * then deleted, or rendered through a Go template.
 */
package io.moderne.cli.commands;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.github.verils.gotemplate.GoTemplate;
import io.github.verils.gotemplate.GoTemplateFactory;
import io.github.verils.gotemplate.TemplateExecutionException;
import io.github.verils.gotemplate.TemplateNotFoundException;
import io.github.verils.gotemplate.TemplateParseException;
import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Links;
import io.moderne.cli.ModJava;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.git.PostRecipeRunCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.StoredDataTable;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

import static java.util.Collections.singletonList;
import static org.fusesource.jansi.Ansi.ansi;

@SuppressWarnings("unused")
@CommandLine.Command(name = "study",
        header = "Produces studies from DorleRio recipe data tables locally.",
        description = "Data tables are an important part of performing large scale impact analyses on source code."
)
public class Study extends PostRecipeRunCommand {
    /**
     * When absent, run() lists the available table names and fails instead of studying.
     */
    @CommandLine.Option(names = "--data-table", description = "The name of the data table to study.")
    String dataTableName;

    @SuppressWarnings("NullAway.Init")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class JsonOptions {
        /**
         * The code treats a non-null jsonFields as --json being present; the optional value
         * narrows the columns kept.
         */
        @CommandLine.Option(names = "--json", split = ",", arity = "0..1", description = "Output the data table in JSON format with the specified fields. If no value is provided, all columns from the data table will be kept.")
        List<String> jsonFields;

        /**
         * Used only when JSON goes to stdout, as a Go template applied to the parsed rows.
         */
        @CommandLine.Option(names = "--template")
        @Nullable String template;
    }

    static class CsvOptions {
        @CommandLine.Option(names = "--csv", description = "Output in CSV format", defaultValue = "false")
        public boolean isCsvOutput;
    }

    /**
     * Either member is null when its options were not given, so every read checks for null first.
     */
    static class OutputOptions {
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "0..*")
        JsonOptions jsonOptions;

        @CommandLine.ArgGroup
        CsvOptions csvOptions;
    }

    /**
     * Initialised so that run() can read its members when no output option is given at all.
     */
    @CommandLine.ArgGroup()
    OutputOptions outputOptions = new OutputOptions();

    @CommandLine.Option(names = {"-o", "--output-file"}, description = "The location to output the data table.")
    Path outputFile;

    @SneakyThrows
    @Override
    public void run() {
        // The returned name is resolved as a subdirectory under each partition.
        String recipeRunDirName = requireRecipeRun();

        List<Repository> repositories = listRepositories();

        if (dataTableName == null) {
            // Deduplicates table names across partitions while keeping first-seen order.
            Set<String> allDataTableNames = new LinkedHashSet<>();
            for (Repository repo : repositories) {
                for (Repository partition : repo.getPartitions()) {
                    for (StoredDataTable dt : StoredDataTable.loadAll(partition.recipeRunDir(recipeRunDirName))) {
                        allDataTableNames.add(dt.getName());
                    }
                }
            }

            spec.commandLine().getOut().println("Available data tables:");
            for (String tableName : allDataTableNames) {
                spec.commandLine().getOut().println("> " + tableName);
            }
            // Thrown after the listing so the command still exits with a failure code.
            throw new CommandException("Data table name must be provided.", "Choose one of the listed data tables");
        }

        printStep("Building a combined data table from results on every repository");

        // Default the output file from the data table name and the chosen output format
        boolean isCsvOutput = outputOptions.csvOptions != null && outputOptions.csvOptions.isCsvOutput;
        // A local copy keeps the field null, so isJsonToStdout still reports stdout mode after a
        // default path is picked.
        Path outputFile = this.outputFile;
        if (outputFile == null) {
            // With --data-table X: --json gives X.json in the configuration directory, --csv gives
            // X.csv and neither gives X.xlsx in the working directory.
            outputFile = outputOptions.jsonOptions != null && (outputOptions.jsonOptions.jsonFields != null)
                    ? ConfigurationDirectory.dotModerne().resolve(dataTableName + ".json")
                    : Paths.get(dataTableName + (isCsvOutput ? ".csv" : ".xlsx"));
        }

        // Clears a file left by an earlier run before any partition is studied; if the delete
        // fails, the command stops.
        if (Files.exists(outputFile)) {
            if (!outputFile.toFile().delete()) {
                throw new CommandException("Unable to delete existing data table " + Links.link(outputFile));
            }
        }

        // A user-supplied -o must end in .json whenever --json is used.
        if (outputOptions.jsonOptions != null && (outputOptions.jsonOptions.jsonFields != null) && !outputFile.toFile().getName().endsWith(".json")) {
            throw new CommandException(ansi().render("Output file must be a JSON file when using @|bold --json|@"));
        }

        // The receiver relays progress from the study process, through the port passed to ModJava
        // below, into this bar.
        try (IndentProgressBar bar = createProgressBar();
             RemoteProgressBarReceiver progressReceiver = new RemoteProgressBarReceiver(bar)) {
            bar.setMax(repositories.size());

            // One instance serves all partitions and logs to study.log in the configuration
            // directory.
            ModJava recipeInstaller = ModJava
                    .builder(path, ConfigurationDirectory.dotModerne().resolve("study.log"), progressReceiver.getPort())
                    .build();

            for (Repository repo : repositories) {
                for (Repository partition : repo.getPartitions()) {
                    printRepository(bar, partition);
                    bar.indent();

                    // A partition without this run directory is skipped with a warning instead of
                    // failing the whole study.
                    if (Files.exists(partition.recipeRunDir(recipeRunDirName))) {
                        recipeInstaller.study(partition.recipeRunDir(recipeRunDirName),
                                recipeRunDirName, dataTableName,
                                outputOptions.jsonOptions == null ? null : outputOptions.jsonOptions.jsonFields,
                                isCsvOutput,
                                outputFile);
                    } else {
                        bar.intermediateResult(Icons.WARNING + " No matching recipe run was found in this repository, skipping");
                    }
                    // Undoes the indent from before the study call and advances the bar once per
                    // partition.
                    bar.unindent().step();
                }
            }

            bar.finish("\nStudied " + repositories.size() + " repositories");

            // If no file exists after every partition was studied, the table name or results are
            // taken to be missing.
            if (outputFile.toFile().exists()) {
                printNextSteps(singletonList("Open " + Links.link(outputFile)));
            } else {
                printNextSteps(singletonList("Double-check that the data table name was spelled correctly or that the recipe produced results."));
            }

            // Print JSON to STDOUT
            if (isJsonToStdout() && outputFile.toFile().exists()) {
                PrintWriter out = spec.commandLine().getOut();

                // Template mode parses the template, reads the file as a list of row maps with
                // Gson and executes the template; parse and lookup errors versus execution and I/O
                // errors get different messages. The file is left on disk in this branch.
                if (outputOptions.jsonOptions != null && outputOptions.jsonOptions.template != null) {
                    GoTemplateFactory factory = new GoTemplateFactory();
                    try {
                        try (BufferedReader reader = Files.newBufferedReader(outputFile)) {
                            factory.parse("study", outputOptions.jsonOptions.template);
                            List<Map<String, Object>> json = new GsonBuilder().create().fromJson(reader, new TypeToken<List<Map<String, Object>>>() {
                            });
                            GoTemplate template = factory.getTemplate("study");
                            template.execute(json, out);
                            out.flush();
                        }
                    } catch (TemplateParseException | TemplateNotFoundException e) {
                        throw new CommandException("Failed to parse template", e);
                    } catch (TemplateExecutionException | IOException e) {
                        throw new CommandException("Failed to execute template", e);
                    }
                } else {
                    // Raw mode copies the file line by line to stdout and then deletes it.
                    try (BufferedReader reader = Files.newBufferedReader(outputFile)) {
                        reader.lines().forEach(out::println);
                        Files.delete(outputFile); // Clean up the output file
                    } catch (IOException e) {
                        throw new CommandException("Failed to write JSON to output", e);
                    }
                }
            }
        }
    }

    /**
     * Keeps the banner, steps and progress bar out of stdout while it carries JSON; a failure
     * footer is still printed.
     */
    @Override
    public final boolean isOutputEnabled() {
        return !isJsonToStdout();
    }

    /**
     * Reads the field, not run()'s local copy, so this is true only for --json without -o.
     */
    private boolean isJsonToStdout() {
        return outputOptions.jsonOptions != null && outputOptions.jsonOptions.jsonFields != null && outputFile == null;
    }
}
