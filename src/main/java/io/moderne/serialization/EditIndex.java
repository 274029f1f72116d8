/*
 * Keeps an in-memory map from stored page files to their record counts, loaded from a "name=count"
 * index file and written back by save. Names are resolved next to the index file, so save writes
 * bare names. Counts are summed per kind by file name prefix. filesForIndex selects files whose
 * name ends in the requested number, adding generated files when that number is 0.
 */
package io.moderne.serialization;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class EditIndex {
    /**
     * Matches names such as prefix + digits + "-" + digits + ".map"; group 3 is the trailing
     * number that filesForIndex compares.
     */
    private static final Pattern storedFilePattern = Pattern.compile(
            String.format("^(%s)(\\d+)-(\\d+).map$", StoredFileType.prefixes()
                    .collect(Collectors.joining("|"))));
    private final Path indexFile;
    private final Map<Path, Integer> sizes;

    private EditIndex(Path index) {
        sizes = new HashMap<>();
        this.indexFile = index;
        if (Files.exists(indexFile)) {
            try (Stream<String> lines = Files.lines(indexFile)) {
                // Lines that do not split into exactly two parts around "=" are dropped. A
                // repeated name makes toMap throw, and a non-numeric count throws
                // NumberFormatException. "edits-0-3.map=12" maps the sibling path of that name to
                // 12.
                Map<Path, Integer> entries = lines
                        .map(edit -> edit.split("="))
                        .filter(s -> s.length == 2)
                        .collect(
                                Collectors.toMap(
                                        s -> indexFile.resolveSibling(s[0].trim()),
                                        s -> Integer.parseInt(s[1].trim())));
                sizes.clear();
                sizes.putAll(entries);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * @param file the File to retrieve the size of
     * @return size of the file in records as recorded in the index.
     */
    public final int sizeOf(File file) {
        // The key must equal the resolved sibling path. A file missing from the map unboxes null
        // and throws NullPointerException.
        return sizes.get(file.toPath());
    }

    public final int editCount() {
        return countByPrefix(StoredFileType.EDIT.prefix);
    }

    public final int errorCount() {
        return countByPrefix(StoredFileType.ERROR.prefix);
    }

    private int countByPrefix(String prefix) {
        // "generated-edits-…" does not start with "edits-", so generated files are left out of
        // edit and error counts.
        return sizes.entrySet().stream().filter(e -> e.getKey().getFileName().toString()
                .startsWith(prefix)).mapToInt(Map.Entry::getValue).sum();
    }

    public final void setSize(File file, int size) {
        sizes.put(file.toPath(), size);
    }

    public final void removeFile(File file) {
        sizes.remove(file.toPath());
    }

    public final void save() {
        try (OutputStream os = Files.newOutputStream(indexFile)) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Path, Integer> entry : sizes.entrySet()) {
                // Lines are written in HashMap order using the platform default charset.
                sb.append(entry.getKey().getFileName()).append("=").append(entry.getValue()).append("\n");
            }
            os.write(sb.toString().getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Stream<Map.Entry<Path, Integer>> entriesOfType(StoredFileType... types) {
        return sizes.entrySet().stream()
                .filter(e -> Arrays.stream(types).anyMatch(t -> e.getKey().getFileName().toString()
                        .startsWith(t.getPrefix())));
    }

    public final List<File> errorFiles(Integer yielded) {
        return filesForIndex(StoredFileType.ERROR, yielded);
    }

    public final List<File> editFiles(Integer yielded) {
        return filesForIndex(StoredFileType.EDIT, yielded);
    }

    private List<File> filesForIndex(StoredFileType fileType, Integer yielded) {
        // for index 0 the generated files of the same kind are included too.
        Stream<Map.Entry<Path, Integer>> stream;
        // A null argument throws NullPointerException when unboxed.
        if (yielded == 0) {
            stream = entriesOfType(fileType, fileType.toGenerated());
        } else {
            stream = entriesOfType(fileType);
        }

        return stream
                .map(Map.Entry::getKey)
                .filter(p -> {
                    Matcher m = storedFilePattern.matcher(p.getFileName().toString());
                    // Names that fail the pattern count as 0, so they are picked only for index 0.
                    // "errors-4-7.map" is picked for 7.
                    int fileEnd = m.matches() ? Integer.parseInt(m.group(3)) : 0;
                    return fileEnd == yielded;
                })
                .map(Path::toFile)
                .sorted(Comparator.comparing(File::getName))
                .collect(Collectors.toList());
    }

    /**
     * The marker is ignored; the index is loaded as in the private constructor.
     */
    EditIndex(Path index, byte marker) {
        this(index);
    }
}
