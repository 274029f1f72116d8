/*
 * Reads a CSV file of repositories into clone requests and hands them to the shared clone routine.
 * run checks that the file exists and that the target directory has no organization context before
 * parsing, then prints the count. Parsing maps each lowercased, quote-stripped header name to its
 * column position and looks up each data row's cells by those positions, turning blank or absent
 * cells into null.
 */
package io.moderne.cli.commands.git.clone;

import io.moderne.cli.CommandException;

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

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "csv",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Clones the repositories listed in a CSV file.",
        description = "The CSV file should have a header row with the required columns @|bold cloneUrl, branch|@ and " +
                "any number of optional columns. The optional columns are @|bold changeset, java, jvmOpts, mavenArgs, gradleArgs, bazelRule|@.")
public class Csv extends CloneCommand {

    @CommandLine.Mixin
    CloneOptions cloneOptions;

    @CommandLine.Parameters(index = "1", description = "The path to a CSV file containing repositories to clone.")
    private Path csv;

    @CommandLine.Option(names = "--save", description = "Any per repository configuration should be placed in a @|bold .modernecfg|@ which can be committed to source control.", defaultValue = "false")
    boolean save;

    @Override
    public void run() {
        printStep("Reading CSV file");

        if (!Files.exists(csv)) {
            throw new CommandException("CSV file " + csv + " does not exist");
        }

        checkNoOrganizationContext(cloneOptions.cloneInto);

        List<CloneRepositoryRequest> repositories = readCsvRequests(csv);
        spec.commandLine().getOut().printf("CSV file contains %d repositories%n", repositories.size());

        // The last argument is the negation of metadataOnly, so these two flags always carry
        // opposite values.
        CloneRepositoryRequest.cloneAll(repositories, this, cloneOptions, save, metadataOnly, !metadataOnly);
    }

    private static List<CloneRepositoryRequest> readCsvRequests(Path csv) {
        try (BufferedReader reader = Files.newBufferedReader(csv)) {
            List<CloneRepositoryRequest> requests = new ArrayList<>();
            String line;
            String headerLine;
            // An empty file has no header, so it fails here rather than producing an empty list.
            if ((headerLine = reader.readLine()) == null) {
                throw new CommandException("CSV file must contain a header row");
            }
            // Counter for the header positions; toMap assigns indexes in stream order, so the
            // first header gets 0. Two headers that match after lowercasing make toMap throw
            // IllegalStateException.
            AtomicInteger nextIndex = new AtomicInteger(0);
            Map<String, Integer> columnIndexes;
            // Splits on commas that are not inside double quotes
            if ((columnIndexes = Arrays.stream(headerLine.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
                    .map(name -> name.toLowerCase().replace("\"", ""))
                    .collect(Collectors.toMap(Function.identity(), column -> nextIndex.getAndIncrement()))).containsKey("cloneurl")) {
                // Counts data rows only, starting at 1 for the first row after the header, and
                // still advances past blank lines so that error messages point at the right row.
                int lineNumber = 1;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isBlank(line)) {
                        lineNumber++;
                        continue;
                    }
                    int currentLine = lineNumber;
                    // The -1 limit keeps trailing empty cells, so "u,," yields three values
                    // instead of one; quotes are then removed from each value.
                    String[] values = Arrays.stream(line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1))
                            .map(value -> value.replace("\"", "")).toArray(String[]::new);

                    String cloneUrl;
                    // Only cloneurl is checked here; a missing branch or any other missing column
                    // simply becomes null in the request.
                    if ((cloneUrl = getColumnValue(columnIndexes, "cloneurl", values)) == null) {
                        throw new CommandException(String.format("Line %d is missing a value for '%s'", currentLine, "cloneurl"));
                    }

                    CloneRepositoryRequest request = new CloneRepositoryRequest(
                            cloneUrl,
                            null,
                            getColumnValue(columnIndexes, "branch", values),
                            null,
                            getColumnValue(columnIndexes, "changeset", values),
                            getColumnValue(columnIndexes, "java", values),
                            getColumnValue(columnIndexes, "jvmopts", values),
                            getColumnValue(columnIndexes, "mavenargs", values),
                            getColumnValue(columnIndexes, "gradleargs", values));

                    requests.add(request);
                    lineNumber++;
                }
            } else {
                throw new CommandException("CSV file must contain a column named 'cloneUrl' (case-insensitive)");
            }

            return requests;
        } catch (IOException e) {
            throw new CommandException("Unable to read from CSV", e);
        }
    }

    private static @Nullable String getColumnValue(Map<String, Integer> columns, String columnName, String[] repoColumns) {
        // Returns null when the header lacks the column or the row is shorter than the header.
        // Example: header cloneUrl,branch gives {cloneurl=0, branch=1}; row "u" yields values
        // ["u"], so branch at index 1 is out of range and comes back null.
        if (!columns.containsKey(columnName) || columns.get(columnName) >= repoColumns.length) {
            return null;
        }
        String columnValue = repoColumns[columns.get(columnName)];
        return StringUtils.isBlank(columnValue) ? null : columnValue;
    }
}
