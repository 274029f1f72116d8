/*
 * Appends one data table of one recipe run to a study file in one of three formats. run locates
 * the table under the run's datatables directory, reads its header and rows after the leading
 * metadata lines, and picks the output path and format. For JSON and xlsx, the existing file is
 * read whole, extended and rewritten. For CSV, the file is opened for append. A missing or empty
 * table is reported on the progress bar and leaves the output untouched.
 */
package io.moderne.cli.modjava.commands.study;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.ui.Icons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.CsvDataTableStore;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.polyglot.ProgressBar;

/**
 * Adds the rows of one data table of a recipe run (one repository or partition) to a study file:
 * an xlsx workbook, a CSV file or a JSON array of objects. The study command calls it for every
 * partition with the same file, so rows are appended to what the file already holds.
 */
@RequiredArgsConstructor
public class Study extends ModJavaCommand {
    /**
     * The directory of one recipe run, holding the datatables subdirectory.
     */
    private final Path recipeRunDir;
    /**
     * Used only in messages.
     */
    private final String recipeRun;
    private final String dataTableName;

    /**
     * Non-null for JSON output: the columns to keep, all of them when empty.
     */
    private final @Nullable List<String> jsonFields;

    /**
     * Chooses CSV over xlsx; ignored when jsonFields is non-null.
     */
    private final boolean isCsvOutput;
    /**
     * When null, the file is named after the table in the working directory.
     */
    private final @Nullable Path outputFile;

    @Override
    public void run() {
        // The progress bar is closed when run ends, including on the early returns.
        try (ProgressBar progressBar = progressBar()) {
            Path table = findDataTable();
            if (table == null) {
                progressBar.intermediateResult(Icons.WARNING + " Recipe run " + recipeRun + " produced no data table " + dataTableName + " here");
                return;
            }
            List<String[]> rows = readRows(table);
            if (rows.isEmpty()) {
                progressBar.intermediateResult(Icons.WARNING + " Data table " + dataTableName + " has no rows here");
                return;
            }
            List<String> header = Arrays.asList(rows.get(0));
            // A view of the rows after the header.
            List<String[]> body = rows.subList(1, rows.size());
            Path out = outputFile != null ? outputFile :
                    Paths.get(dataTableName + (jsonFields != null ? ".json" : isCsvOutput ? ".csv" : ".xlsx"));
            if (out.toAbsolutePath().getParent() != null) {
                Files.createDirectories(out.toAbsolutePath().getParent());
            }
            if (jsonFields != null) {
                appendJson(out, header, body);
            } else if (isCsvOutput) {
                appendCsv(out, header, body);
            } else {
                // An existing workbook is read back in full, so rows from earlier partitions are
                // kept.
                List<List<String>> sheet = Files.exists(out) ? new ArrayList<>(Xlsx.read(out)) : new ArrayList<>();
                // Only an empty sheet gets the header; otherwise the rows go under the header
                // already there.
                if (sheet.isEmpty()) {
                    sheet.add(header);
                }
                for (String[] row : body) {
                    sheet.add(Arrays.asList(row));
                }
                // Rewrites the whole workbook, with the sheet named after the table.
                Xlsx.write(out, dataTableName, sheet);
            }
            log("Added " + body.size() + " rows of " + table + " to " + out);
            progressBar.intermediateResult(Icons.SUCCESS + " Added " + body.size() + " row" + (body.size() == 1 ? "" : "s") + " of " + dataTableName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The table's file is named after the table; a file of another name counts when the name in
     * its metadata matches.
     */
    private @Nullable Path findDataTable() throws IOException {
        Path dir = recipeRunDir.resolve("datatables");
        if (!Files.isDirectory(dir)) {
            return null;
        }
        // The conventional name, such as Foo.dt, is tried before any descriptor is read.
        Path named = dir.resolve(dataTableName + ".dt");
        if (Files.isRegularFile(named)) {
            return named;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted so that, when several files carry the name, the first match is the same on
            // every run.
            for (Path file : files.filter(f -> f.toString().endsWith(".dt")).sorted().collect(Collectors.toList())) {
                try (InputStream in = Files.newInputStream(file)) {
                    DataTableDescriptor descriptor = CsvDataTableStore.readDescriptor(in);
                    // A null descriptor is passed over.
                    if (descriptor != null && dataTableName.equals(descriptor.getName())) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The header row and the rows, without the metadata lines.
     */
    private static List<String[]> readRows(Path table) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(table, StandardCharsets.UTF_8)) {
            // Only the leading lines starting with # are dropped; a later line starting with #
            // stays as data.
            String csv = reader.lines().dropWhile(line -> line.startsWith("#")).collect(Collectors.joining("\n"));
            CsvParserSettings settings = new CsvParserSettings();
            // Empty fields read as empty strings rather than null.
            settings.setNullValue("");
            return new CsvParser(settings).parseAll(new java.io.StringReader(csv));
        }
    }

    private static void appendCsv(Path out, List<String> header, List<String[]> body) throws IOException {
        // The header is written only to a missing or empty file; a file holding earlier partitions
        // gets just the rows.
        boolean exists = Files.exists(out) && out.toFile().length() > 0;
        try (Writer writer = Files.newBufferedWriter(out, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            CsvWriter csv = new CsvWriter(writer, new CsvWriterSettings());
            if (!exists) {
                csv.writeHeaders(header);
            }
            for (String[] row : body) {
                csv.writeRow((Object[]) row);
            }
            csv.flush();
        }
    }

    private void appendJson(Path out, List<String> header, List<String[]> body) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // The existing array is read whole and the file is rewritten, since a JSON array cannot be
        // appended to in place.
        List<Map<String, String>> objects = Files.exists(out) && out.toFile().length() > 0 ?
                mapper.readValue(out.toFile(), new TypeReference<List<Map<String, String>>>() {
                }) : new ArrayList<>();
        // An empty jsonFields selects every column, in header order.
        List<String> fields = jsonFields == null || jsonFields.isEmpty() ? header : jsonFields;
        for (String[] row : body) {
            Map<String, String> object = new LinkedHashMap<>();
            for (String field : fields) {
                int column = header.indexOf(field);
                // A field missing from the header, or beyond the end of a short row, maps to null.
                // With header [a, b] and fields [a, z], each object is {a: row[0], z: null}.
                object.put(field, column < 0 || column >= row.length ? null : row[column]);
            }
            objects.add(object);
        }
        mapper.writerWithDefaultPrettyPrinter().writeValue(out.toFile(), objects);
    }
}
