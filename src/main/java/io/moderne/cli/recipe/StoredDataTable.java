package io.moderne.cli.recipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.CsvDataTableStore;
import org.dorlerio.config.DataTableDescriptor;

/**
 * A data table that a recipe run wrote into its directory: datatables/NAME.dt, the rows as CSV
 * after "# @name"-style metadata lines.
 */
@Value
public class StoredDataTable {
    Path file;
    String name;

    /**
     * The tables of a recipe run directory, by file name; none when it has no datatables folder.
     */
    public static List<StoredDataTable> loadAll(Path recipeRunDir) {
        Path dir = recipeRunDir.resolve("datatables");
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            List<StoredDataTable> tables = new ArrayList<>();
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".dt")).sorted().collect(Collectors.toList())) {
                tables.add(new StoredDataTable(file, name(file)));
            }
            return tables;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String name(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            @Nullable DataTableDescriptor descriptor = CsvDataTableStore.readDescriptor(in);
            return descriptor != null ? descriptor.getName() : file.getFileName().toString().replaceAll("\\.dt$", "");
        }
    }
}
