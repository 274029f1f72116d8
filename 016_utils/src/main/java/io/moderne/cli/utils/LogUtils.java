package io.moderne.cli.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.dorlerio.internal.lang.Nullable;

public class LogUtils {
    public static final String LOG_START = "\n------------------------------------\n";
    public static final String LOG_END = "------------------------------------\n\n";

    /**
     * Returns a PrintWriter for the given log file path, creating the file
     * if it does not exist. Caller is responsible for closing the writer.
     *
     * @param logPath The path to the log file to write.
     * @return The PrintWriter for the given log file path
     * @throws IOException
     */
    public static PrintWriter createLogWriter(Path logPath) throws IOException {
        // Parent directories are created first because opening the file does not create missing
        // directories.
        if (!Files.exists(logPath.getParent())) {
            Files.createDirectories(logPath.getParent());
        }
        // CREATE plus APPEND keeps earlier runs' output; the writer encodes UTF-8.
        Writer logWriter = Files.newBufferedWriter(
                logPath,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        // No autoflush here, so text reaches the file only on flush or close.
        return new PrintWriter(logWriter);
    }

    public static void logCommand(Path logPath, @Nullable String buildTool, Map<String, String> environment, String command, Path rootDir) {
        Map<String, Object> fields = new LinkedHashMap<>(); // Use LinkedHashMap to keep the insertion order
        if (buildTool != null) {
            fields.put("Build tool", buildTool);
        }
        // MODERNE_CLI_PORT is never written to the log; an empty map still prints an
        // "Environment:" header with no items.
        List<String> envVars = environment.entrySet().stream()
                .filter(entry -> !"MODERNE_CLI_PORT".equals(entry.getKey()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.toList());
        fields.put("Environment", envVars);
        fields.put("Command", command);
        fields.put("Ran from", rootDir);
        logCommandInfo(logPath, fields);
    }

    /**
     * Logs command info to the given log file.
     * NOTE: Any Lists or Sets in the fields will be displayed as separate lines.
     *
     * @param fields The fields to log.
     */
    public static void logCommandInfo(Path logPath, Map<String, Object> fields) {
        // The whole block is built in memory so the file gets it in a single append.
        StringBuilder builder = new StringBuilder(512).append(LOG_START);

        // Append each field to the content
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // Other collections, such as a Queue, fall through and print via toString on one line.
            if ((value instanceof List) || (value instanceof Set)) {
                // For lists and sets, join with new line
                builder.append(field).append(":\n");
                for (Object item : (Iterable<?>) value) {
                    builder.append("  - ").append(item).append('\n');
                }
            } else {
                // A null value throws NullPointerException here, before anything is written.
                builder.append(field).append(": ").append(value.toString()).append('\n');
            }
        }
        builder.append(LOG_END);

        byte[] logOutputBytes = builder.toString().getBytes(StandardCharsets.UTF_8);

        try {
            // Append the content to the info log file
            if (!Files.exists(logPath.getParent())) {
                Files.createDirectories(logPath.getParent());
            }
            Files.write(logPath, logOutputBytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logWarning(Path logPath, String message) {
        // Closing the writer flushes the warning; an IOException surfaces unchecked.
        try (PrintWriter logWriter = createLogWriter(logPath)) {
            logWriter.printf("%nWARNING: %s%n", message);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logStackTrace(Path logPath, String context, Throwable t) {
        try (PrintWriter logWriter = createLogWriter(logPath)) {
            logStackTrace(logWriter, context, t);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Does not flush or close; the caller owns the writer.
     */
    public static void logStackTrace(PrintWriter logWriter, String context, Throwable t) {
        logWriter.printf("%n%n%s:%n", context);
        t.printStackTrace(logWriter);
    }
}
