package io.moderne.cli.trace;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.UserUtils;
import io.moderne.organizations.RepositoryId;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.Nullable;

/**
 * Base type for command traces, which are stored as JSON and flattened into one CSV row per call.
 */
@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
public abstract class CommandTrace {

    // Resolved once when the class loads. It is an empty string when no git email is found.
    private static final String GIT_USER = Objects.toString(UserUtils.findGitEmail(), "");

    /**
     * JVM-level lock (ReentrantLock) to prevent multiple threads from acquiring the FileLock
     * simultaneously. This is necessary because java.nio.channels.FileLock throws
     * OverlappingFileLockException if multiple threads in the same JVM try to lock the same file.
     */
    private static final ConcurrentHashMap<Path, ReentrantLock> JVM_LOCKS = new ConcurrentHashMap<>();

    // Dates are written as ISO strings, not numbers. Unknown properties are ignored so that trace
    // files with extra fields still load. JavaTimeModule is needed for the ZonedDateTime fields.
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .registerModule(new JavaTimeModule())
            .registerModule(new ParameterNamesModule());

    public interface Stage {
        Outcome getOutcome();

        ZonedDateTime getStartTime();

        ZonedDateTime getEndTime();

        /**
         * Derived, so it is written to JSON but ignored on read. For example, a start of
         * 10:00:00.000 and an end of 10:00:01.250 give 1250. If the end is before the start, the
         * result is negative.
         */
        @JsonProperty(access = JsonProperty.Access.READ_ONLY)
        default long getElapsedTimeMs() {
            if (getStartTime() != null && getEndTime() != null) {
                return getEndTime().toInstant().toEpochMilli() - getStartTime().toInstant().toEpochMilli();
            } else {
                return 0; // provide a default value when start or end times are null
            }
        }
    }

    // Returns null only when the file does not exist. Read and parse failures are thrown as
    // UncheckedIOException.
    @SuppressWarnings("unchecked")
    public static <C extends CommandTrace> @Nullable C fromJson(Path path, Class<C> type) {
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                return (C) OBJECT_MAPPER.readValue(in, type);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read CommandTrace from JSON", e);
            }
        }
        return null;
    }

    // The path must have a parent directory. The temp file is created there so the move is a
    // rename on the same file system, and readers see either the old content or the complete new
    // content.
    public void toJson(Path path) {
        try {
            // Write to a temporary file first, then move it into place
            Path tmp = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
            try {
                OBJECT_MAPPER.writeValue(tmp.toFile(), this);
                // Atomic rename
                try {
                    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Fall back to a non-atomic move
                    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Throwable t) {
                // deletes tmp file if still present
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException suppressed) {
                    t.addSuppressed(suppressed);
                }
                // Rethrows the original failure, with any failure to delete the temp file attached
                // as suppressed. IOExceptions are then wrapped by the outer catch.
                throw t;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to serialize CommandTrace to JSON", e);
        }
    }

    // Writes to trace/<commandType>/trace-<commandId>.csv under the global .moderne directory and
    // replaces any existing file. Columns whose header ends in "Log" are dropped, such as
    // "checkoutLog", which holds a local log path. Cells are copied unchanged.
    public static void copyToGlobal(Path localTraceCsv, String commandType, String commandId) {
        Path globalTraceCsv = ConfigurationDirectory.dotModerne("trace", commandType).resolve("trace-" + commandId + ".csv");
        copyTo(localTraceCsv, globalTraceCsv, headerName -> !headerName.endsWith("Log"), (headerName, cellValue ) -> cellValue);
    }


    // Replaces the destination without locking. It writes nothing when the source is missing or
    // has no data row. cellMapping receives the kept header name and the raw cell.
    public static void copyTo(Path localTraceCsv, Path destinationTraceCsv, Predicate<String> keepColumn, BinaryOperator<String> cellMapping) {
        if (!Files.exists(localTraceCsv)) {
            return;
        }

        FileUtils.createDirectoriesIfNotExists(destinationTraceCsv.getParent());

        FilteredCsvData filteredData = extractFilteredCsvData(localTraceCsv, keepColumn);
        if (filteredData == null) {
            return;
        }

        // Write filtered data directly to destination CSV
        CsvWriterSettings writerSettings = new CsvWriterSettings();
        writerSettings.setHeaderWritingEnabled(true);
        CsvWriter writer = new CsvWriter(destinationTraceCsv.toFile(), "UTF-8", writerSettings);

        try {
            writer.writeHeaders(filteredData.keepHeaders);

            // Use streaming CSV reader to process data rows
            CsvParserSettings parserSettings = new CsvParserSettings();
            parserSettings.setHeaderExtractionEnabled(true);
            parserSettings.setLineSeparatorDetectionEnabled(true);
            ResultIterator<String[], ParsingContext> dataIterator = new CsvParser(parserSettings).iterate(localTraceCsv.toFile(), "UTF-8").iterator();

            while (dataIterator.hasNext()) {
                String[] row = dataIterator.next();
                String[] filteredRow = new String[filteredData.keepIndices.size()];
                for (int i = 0; i < filteredData.keepIndices.size(); i++) {
                    int originalIndex = filteredData.keepIndices.get(i);
                    // Short rows are padded with an empty cell so every output row has exactly the
                    // kept column count.
                    String cellValue = originalIndex < row.length ? row[originalIndex] : "";
                    String headerName = filteredData.keepHeaders.get(i);
                    filteredRow[i] = cellMapping.apply(headerName, cellValue);
                }
                writer.writeRow(filteredRow);
            }
            dataIterator.getContext().stop();

        } finally {
            writer.close();
        }
    }

    /**
     * Appends CSV data from source file to destination file with file locking for concurrent access.
     *
     * @param localTraceCsv The source CSV file to read from
     * @param destinationTraceCsv The destination CSV file to append to
     * @param keepColumn Predicate to determine which columns to keep
     * @param cellMapping Function to transform cell values
     */
    public static void appendTo(Path localTraceCsv, Path destinationTraceCsv, Predicate<String> keepColumn, BinaryOperator<String> cellMapping) {
        if (!Files.exists(localTraceCsv)) {
            return;
        }

        FileUtils.createDirectoriesIfNotExists(destinationTraceCsv.getParent());

        FilteredCsvData filteredData = extractFilteredCsvData(localTraceCsv, keepColumn);
        if (filteredData == null) {
            return;
        }

        // Create or obtain lock file for synchronized access using normalized absolute path as key
        Path lockFile = destinationTraceCsv.resolveSibling(destinationTraceCsv.getFileName() + ".lock");
        Path absoluteLockPath = lockFile.toAbsolutePath().normalize();

        // Get or create JVM-level lock for this file to prevent OverlappingFileLockException
        // This ensures only one thread in this JVM attempts to acquire the file lock at a time
        ReentrantLock jvmLock = JVM_LOCKS.computeIfAbsent(absoluteLockPath, k -> new ReentrantLock());

        jvmLock.lock();
        try {
            // Acquire exclusive file lock while appending to destination file (cross-JVM coordination)
            // The lock file stays after release: one deleted while another process waits on it
            // would let that process and a newcomer lock two different files at once.
            try (FileChannel lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = lockChannel.lock()) { // This will block until lock is available

                boolean destinationExists = Files.exists(destinationTraceCsv);
                boolean destinationIsEmpty = false;
                boolean needsHeader = true;

                if (destinationExists) {
                    try {
                        destinationIsEmpty = Files.size(destinationTraceCsv) == 0;
                        if (!destinationIsEmpty) {
                            // Throws IllegalStateException when the existing header row differs
                            // from the kept headers, before anything is written.
                            validateHeadersMatch(destinationTraceCsv, filteredData.keepHeaders);
                            needsHeader = false;
                        }
                    } catch (IOException ignored) {
                        // If we can't determine file size, assume it's empty for safety
                        destinationIsEmpty = true;
                    }
                }

                // Write header if file doesn't exist OR if file exists but is empty
                needsHeader = !destinationExists || destinationIsEmpty;

                // Append filtered data to destination CSV
                CsvWriterSettings writerSettings = new CsvWriterSettings();
                writerSettings.setHeaderWritingEnabled(needsHeader);
                CsvWriter writer;

                if (!destinationExists) {
                    // File doesn't exist, create new
                    writer = new CsvWriter(destinationTraceCsv.toFile(), "UTF-8", writerSettings);
                } else {
                    try {
                        // Ensure file ends with newline to avoid corruption before appending
                        if (!destinationIsEmpty) {
                            long fileSize = Files.size(destinationTraceCsv);
                            if (fileSize > 0) {
                                try (RandomAccessFile raf = new RandomAccessFile(destinationTraceCsv.toFile(), "r")) {
                                    raf.seek(fileSize - 1);
                                    byte lastByte = raf.readByte();
                                    // Only '\n' is checked, so a file that ends in "\r\n" is left
                                    // as it is.
                                    if (lastByte != '\n') {
                                        // File doesn't end with newline, add one
                                        Files.write(destinationTraceCsv, System.lineSeparator().getBytes(), StandardOpenOption.APPEND);
                                    }
                                }
                            }
                        }

                        // Open file for appending with CsvWriter
                        writer = new CsvWriter(Files.newBufferedWriter(destinationTraceCsv, StandardOpenOption.CREATE, StandardOpenOption.APPEND), writerSettings);
                    } catch (IOException e) {
                        throw new UncheckedIOException("Failed to open CSV file for appending", e);
                    }
                }

                try {
                    if (needsHeader) {
                        // The header is written only when the destination was absent or zero bytes
                        // long.
                        writer.writeHeaders(filteredData.keepHeaders);
                    }

                    // Use streaming CSV reader to process data rows
                    CsvParserSettings parserSettings = new CsvParserSettings();
                    parserSettings.setHeaderExtractionEnabled(true);
                    parserSettings.setLineSeparatorDetectionEnabled(true);
                    // The source is parsed again from the start. Header extraction skips its
                    // header row, so only data rows are appended.
                    ResultIterator<String[], ParsingContext> dataIterator = new CsvParser(parserSettings).iterate(localTraceCsv.toFile(), "UTF-8").iterator();

                    while (dataIterator.hasNext()) {
                        String[] row = dataIterator.next();
                        String[] filteredRow = new String[filteredData.keepIndices.size()];
                        for (int i = 0; i < filteredData.keepIndices.size(); i++) {
                            int originalIndex = filteredData.keepIndices.get(i);
                            String cellValue = originalIndex < row.length ? row[originalIndex] : "";
                            String headerName = filteredData.keepHeaders.get(i);
                            filteredRow[i] = cellMapping.apply(headerName, cellValue);
                        }
                        writer.writeRow(filteredRow);
                    }
                    dataIterator.getContext().stop();
                    writer.flush();
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to acquire trace CSV lock", e);
            }
        } finally {
            // Release JVM-level lock after file operations complete
            jvmLock.unlock();
        }
    }

    /**
     * Helper class to hold filtered CSV column data.
     */
    private static class FilteredCsvData {
        final List<Integer> keepIndices;
        final List<String> keepHeaders;

        FilteredCsvData(List<Integer> keepIndices, List<String> keepHeaders) {
            this.keepIndices = keepIndices;
            this.keepHeaders = keepHeaders;
        }
    }

    /**
     * Extracts column filtering information from a CSV file.
     *
     * @param csvPath The CSV file to analyze
     * @param keepColumn Predicate to determine which columns to keep
     * @return Filtered column information, or null if the file is empty or invalid
     */
    private static @Nullable FilteredCsvData extractFilteredCsvData(Path csvPath, Predicate<String> keepColumn) {
        CsvParserSettings parserSettings = new CsvParserSettings();
        parserSettings.setHeaderExtractionEnabled(true);
        parserSettings.setLineSeparatorDetectionEnabled(true);
        CsvParser parser = new CsvParser(parserSettings);
        ResultIterator<String[], ParsingContext> rowIterator = parser.iterate(csvPath.toFile(), "UTF-8").iterator();

        try {
            if (rowIterator.hasNext()) {
                rowIterator.next(); // consume first row to ensure headers are read
            } else {
                return null;
            }

            String[] headers = parser.getContext().headers();
            if (headers == null) {
                return null;
            }

            // Determine which columns to keep
            List<Integer> keepIndices = new ArrayList<>();
            List<String> keepHeaders = new ArrayList<>();
            for (int i = 0; i < headers.length; i++) {
                if (keepColumn.test(headers[i])) {
                    keepIndices.add(i);
                    keepHeaders.add(headers[i]);
                }
            }

            return new FilteredCsvData(keepIndices, keepHeaders);
        } finally {
            // Stops the parser and closes its input on every path, including early returns.
            rowIterator.getContext().stop();
        }
    }

    /**
     * Validates that the headers in the destination CSV file match the expected headers
     * from the source. This ensures consistency when appending to existing CSV files.
     *
     * @param csvPath The CSV file to validate
     * @param expectedHeaders The headers expected from the source file
     * @throws IllegalStateException if headers don't match
     */
    private static void validateHeadersMatch(Path csvPath, List<String> expectedHeaders) {
        CsvParserSettings parserSettings = new CsvParserSettings();
        parserSettings.setHeaderExtractionEnabled(true);
        parserSettings.setLineSeparatorDetectionEnabled(true);
        CsvParser parser = new CsvParser(parserSettings);
        ResultIterator<String[], ParsingContext> rowIterator = parser.iterate(csvPath.toFile(), "UTF-8").iterator();

        try {
            if (rowIterator.hasNext()) {
                rowIterator.next(); // consume first row to ensure headers are read
            } else {
                throw new IllegalStateException("Cannot append to " + csvPath +
                        ": file appears to be empty but has non-zero size");
            }

            String[] existingHeaders = parser.getContext().headers();
            if (existingHeaders == null) {
                throw new IllegalStateException("Cannot append to " + csvPath +
                        ": unable to read headers from existing file");
            }

            List<String> existingHeadersList = Arrays.asList(existingHeaders);
            if (!existingHeadersList.equals(expectedHeaders)) {
                throw new IllegalStateException("Cannot append to " + csvPath +
                        ": headers don't match.\n" +
                        "  Expected: " + expectedHeaders + "\n" +
                        "  Actual:   " + existingHeadersList);
            }
        } finally {
            rowIterator.getContext().stop();
        }
    }

    /**
     * Reads a single column from a CSV file as a Stream using Univocity Parser.
     * Returns an empty stream if the file doesn't exist.
     * The stream must be closed after use to release resources.
     *
     * @param csvPath Path to the CSV file
     * @param columnName Name of the column to read
     * @return Stream of column values (may be empty if file doesn't exist)
     */
    public static Stream<String> readCsvColumn(Path csvPath, String columnName) {
        if (!Files.exists(csvPath)) {
            return Stream.empty();
        }

        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setHeaderExtractionEnabled(true);
            settings.setLineSeparatorDetectionEnabled(true);
            settings.selectFields(columnName);
            CsvParser parser = new CsvParser(settings);
            
            ResultIterator<String[], ParsingContext> rowIterator = parser.iterate(csvPath.toFile(), "UTF-8").iterator();
            
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(rowIterator, Spliterator.ORDERED), false)
                    .map(row -> row.length > 0 && row[0] != null ? row[0] : "")
                    .onClose(() -> rowIterator.getContext().stop());
        } catch (Throwable e) {
            throw new UncheckedIOException("Failed to read " + csvPath, new IOException("CSV parsing failed", e));
        }
    }

    public static <C extends CommandTrace> void appendCsv(Path traceCsv, C trace) {
        appendCsv(traceCsv, trace, null);
    }

    // Builds a single row. Repository columns are inserted at the front, while stage, organization
    // and tag columns are appended. Only fields declared on the runtime class are read, in the
    // order getDeclaredFields returns them.
    public static <C extends CommandTrace> void appendCsv(Path traceCsv, C trace, @Nullable Map<String, String> traceTags) {
        List<String> headers = new ArrayList<>();
        List<String> values = new ArrayList<>();

        headers.add(0, "developer");
        values.add(0, GIT_USER);

        // Use reflection-based field iteration
        Field[] fields = trace.getClass().getDeclaredFields();

        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            try {
                if (RepositoryId.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    RepositoryId repo = (RepositoryId) field.get(trace);
                    // Each insert goes at index 0, so the row begins origin, path, branch,
                    // developer.
                    headers.add(0, "branch");
                    values.add(0, repo.getBranch() == null ? "" : repo.getBranch());
                    headers.add(0, "path");
                    values.add(0, repo.getPath());
                    headers.add(0, "origin");
                    values.add(0, repo.getOrigin());
                } else if (Stage.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Stage stage = (Stage) field.get(trace);

                    // Get stage name from @JsonProperty annotation or fall back to field name
                    JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
                    String stageName;
                    if (jsonProperty != null && !jsonProperty.value().isEmpty()) {
                        stageName = jsonProperty.value();
                    } else {
                        stageName = field.getName(); // Fallback to field name
                    }

                    // Iterate over fields in the Stage object
                    Field[] stageFields = field.getType().getDeclaredFields();
                    for (Field stageField : stageFields) {
                        stageField.setAccessible(true);

                        String stageFieldName = stageField.getName();
                        // Convert "outcome" to "Outcome"
                        String headerName = stageName + Character.toUpperCase(stageFieldName.charAt(0)) + stageFieldName.substring(1);
                        headers.add(headerName);

                        if (stage == null) {
                            values.add("");
                        } else {
                            try {
                                Object value = stageField.get(stage);
                                if (value == null) {
                                    values.add("");
                                } else if (Path.class.equals(stageField.getType())) {
                                    // Only add path if the file exists and is not empty
                                    Path path = (Path) value;
                                    // A log path is written only when that file exists and has
                                    // content. Otherwise the cell is empty.
                                    if (Files.exists(path) && Files.size(path) > 0) {
                                        values.add(path.toString());
                                    } else {
                                        values.add("");
                                    }
                                } else if (Map.class.equals(stageField.getType())) {
                                    // Map fields are serialized as JSON
                                    values.add(OBJECT_MAPPER.writeValueAsString(value));
                                } else {
                                    values.add(value.toString());
                                }
                            } catch (IllegalAccessException | IOException e) {
                                values.add("");
                            }
                        }
                    }

                    // Add "ElapsedTimeMs" column for the timing
                    headers.add(stageName + "ElapsedTimeMs");
                    // Empty when the stage is null. It is 0 when either of the stage's times is
                    // missing.
                    values.add(stage != null ? String.valueOf(stage.getElapsedTimeMs()) : "");
                } else if (field.getName().equals("org")) {
                    headers.add("organization");
                    field.setAccessible(true);
                    values.add((String) field.get(trace));
                }
            } catch (IllegalAccessException e) {
                // Skip fields that can't be accessed
            }

        }

        // Add tags as tag.<key> columns if provided
        if (traceTags != null) {
            // Tag columns follow the map's iteration order.
            for (Map.Entry<String, String> entry : traceTags.entrySet()) {
                headers.add("tag." + entry.getKey());
                values.add(entry.getValue() == null ? "" : entry.getValue());
            }
        }

        FileUtils.createDirectoriesIfNotExists(traceCsv.getParent());

        // Create or obtain lock file for synchronized access using normalized absolute path as key
        Path lockFile = traceCsv.resolveSibling(traceCsv.getFileName() + ".lock");
        Path absoluteLockPath = lockFile.toAbsolutePath().normalize();

        // Get or create JVM-level lock for this file to prevent OverlappingFileLockException
        // This ensures only one thread in this JVM attempts to acquire the file lock at a time
        ReentrantLock jvmLock = JVM_LOCKS.computeIfAbsent(absoluteLockPath, k -> new ReentrantLock());

        jvmLock.lock();
        try {
            // Acquire exclusive file lock while appending to CSV (cross-JVM coordination)
            // The lock file stays after release: one deleted while another process waits on it
            // would let that process and a newcomer lock two different files at once.
            try (FileChannel lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = lockChannel.lock()) {

                boolean isNewFile = !Files.exists(traceCsv);
                boolean isEmpty = false;
                if (!isNewFile) {
                    // Check if file is empty (0 bytes)
                    try {
                        isEmpty = Files.size(traceCsv) == 0;
                    } catch (IOException ignored) {
                        // If we can't determine file size, treat it as non-empty
                    }
                }

                // Write header if file doesn't exist OR if file exists but is empty
                boolean needsHeader = isNewFile || isEmpty; // only write headers for new file additions
                CsvWriterSettings settings = new CsvWriterSettings();
                // Automatic header writing is off because the header is written explicitly below,
                // and only when needsHeader is set.
                settings.setHeaderWritingEnabled(false);
                CsvWriter writer;
                if (isNewFile) {
                    writer = new CsvWriter(traceCsv.toFile(), "UTF-8", settings);
                } else {
                    try {
                        writer = new CsvWriter(Files.newBufferedWriter(traceCsv, StandardOpenOption.CREATE, StandardOpenOption.APPEND), settings);
                    } catch (IOException e) {
                        throw new UncheckedIOException("Failed to open CSV file for appending", e);
                    }
                }
                try {
                    // Only write headers for new files or empty files
                    if (needsHeader && !headers.isEmpty()) {
                        writer.writeHeaders(headers);
                    }
                    if (!values.isEmpty()) {
                        writer.writeRow(values);
                    }
                    writer.flush();
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to acquire trace CSV lock", e);
            }
        } finally {
            // Release JVM-level lock after file operations complete
            jvmLock.unlock();
        }
    }
}
