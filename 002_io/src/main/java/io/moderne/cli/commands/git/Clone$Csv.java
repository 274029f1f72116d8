/*
 * Reads a CSV file of repositories and hands the parsed requests to Clone.cloneRepositories along
 * with the --save flag. The header row fixes each column's index by name. Every non-blank later
 * row becomes one request, whose required cloneUrl and branch cells and any optional setting cells
 * are looked up through that index map.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.dorlerio.internal.StringUtils;
import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "csv",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Clones the repositories listed in a CSV file.",
        description = "The CSV file should have a header row with the required columns @|bold cloneUrl, branch|@ " +
                      "and any number of optional columns. The optional columns are @|bold changeset, java, " +
                      "jvmOpts, mavenArgs, gradleArgs, bazelRule|@.")
class Csv extends StandardCommand {
    @CommandLine.Mixin
    CloneOptions cloneOptions;

    @CommandLine.Parameters(index = "1", description = "The path to a CSV file containing repositories to clone.")
    private Path csv;

    @CommandLine.Option(names = "--save",
            description = "Any per repository configuration should be placed in a @|bold .modernecfg|@ which " +
                          "can be committed to source control.",
            defaultValue = "false")
    boolean save;

    @Override
    public void run() {
        a("Reading CSV file");

        // Checking existence first gives a specific message; other read failures surface as the
        // IOException wrapped below.
        if (!Files.exists(csv)) {
            throw new CommandException("CSV file " + csv + " does not exist");
        }

        try (BufferedReader reader = Files.newBufferedReader(csv)) {
            String line;
            List<CloneRepositoryRequest> repositories = new ArrayList<>();
            Map<String, Integer> columns;

            // A null first line means an empty file, so there is no header to map columns from.
            String header = reader.readLine();
            if (header == null) {
                throw new CommandException("CSV file must contain a header row");
            }

            AtomicInteger i = new AtomicInteger(0);
            // Maps each header name to its zero-based position, e.g. cloneUrl,branch,java gives
            // cloneUrl=0, branch=1, java=2; a repeated name makes toMap throw
            // IllegalStateException.
            columns = Arrays.stream(header.split(","))
                    .collect(Collectors.toMap(Function.identity(), s -> i.getAndIncrement()));
            if (!columns.containsKey("cloneUrl") || !columns.containsKey("branch")) {
                throw new CommandException("CSV file must contain an 'cloneUrl' and 'branch' column");
            }

            while ((line = reader.readLine()) != null) {
                if (!StringUtils.isBlank(line)) {
                    // String.split drops trailing empty cells, so a row like u,main, yields two
                    // cells, and any column past the last non-empty one reads as null through
                    // optionalColumn.
                    String[] repoColumns = line.split(",");
                    repositories.add(
                            new CloneRepositoryRequest(
                                    repoColumns[columns.get("cloneUrl")],
                                    null,
                                    repoColumns[columns.get("branch")],
                                    optionalColumn(columns, "changeset", repoColumns),
                                    optionalColumn(columns, "java", repoColumns),
                                    optionalColumn(columns, "jvmOpts", repoColumns),
                                    optionalColumn(columns, "mavenArgs", repoColumns),
                                    optionalColumn(columns, "gradleArgs", repoColumns),
                                    optionalColumn(columns, "bazelRule", repoColumns)
                            )
                    );
                }
            }

            spec.commandLine().getOut().printf("CSV file contains %d repositories%n", repositories.size());
            // The save flag decides how the per-repository settings from the optional columns are
            // stored; rows built here carry no alternate URI, so a failed clone is not retried.
            Clone.cloneRepositories(this, cloneOptions, repositories, save);
        } catch (IOException e) {
            throw new CommandException("Unable to read from CSV", e);
        }
    }

    @Nullable
    private static String optionalColumn(Map<String, Integer> columns, String name, String[] repoColumns) {
        // Returns null when the header lacks the column or the row is too short to reach it; with
        // header cloneUrl,branch,java, row u,main gives null since index 2 is not below length 2.
        return (columns.containsKey(name) && columns.get(name) < repoColumns.length) ?
                repoColumns[columns.get(name)] : null;
    }
}
