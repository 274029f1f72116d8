/*
 * Appends rows to a CSV manifest, adding the header only when the file is new, and returns the
 * number of data rows it was given.
 */
package io.moderne.cli.modjava.commands.log;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * The manifest of a log bundle is a CSV file; a new one starts with its header row.
 */
final class LogManifest {
    private LogManifest() {
    }

    static int append(Path manifest, List<String> header, List<Object[]> rows) {
        // An existing file of zero length counts as new, so it still receives the header row.
        boolean exists = Files.exists(manifest) && manifest.toFile().length() > 0;
        try (Writer writer = Files.newBufferedWriter(manifest, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            CsvWriter csv = new CsvWriter(writer, new CsvWriterSettings());
            if (!exists) {
                csv.writeHeaders(header);
            }
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // Cells are turned into strings inside the caller's arrays, so those arrays
                    // are changed. Null cells stay null and are written as empty fields.
                    row[i] = row[i] == null ? null : row[i].toString();
                }
                csv.writeRow(row);
            }
            csv.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The returned count never includes the header row.
        return rows.size();
    }
}
