package io.moderne.cli.build;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Wraps multiple file include patterns into a single file selector.
 * A multi-partition format that encodes multiple named file patterns
 * into a single base64 string.
 * <p>
 * Format: {@code name:pattern;name:pattern;...} (Base64-encoded)
 * - Partitions are separated by {@code ;}
 * - Name and pattern within each partition are separated by {@code :}
 * <p>
 * In the simple case a single partition is encoded using the name {@code default}
 */
@Value
public class MultiPartitionInclusion {
    /**
     * Neither separator is escaped. Names must not contain ':', and neither names nor patterns may
     * contain ';', or decoding yields different partitions.
     */
    private static final String PARTITION_SEPARATOR = ";";
    private static final String NAME_PATTERN_SEPARATOR = ":";

    /**
     * Order matters: findMatchingPartition returns the first partition that matches.
     */
    List<PartitionSpec> partitions;

    /**
     * A single named file inclusion pattern.
     */
    @Value
    public static class PartitionSpec {
        String name;
        String pattern;
    }

    /**
     * Encodes all partitions into a single base64 string.
     *
     * @return Base64-encoded string, or empty string if no partitions
     */
    public String encode() {
        if (partitions.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < partitions.size(); i++) {
            if (i > 0) {
                sb.append(PARTITION_SEPARATOR);
            }
            PartitionSpec spec = partitions.get(i);
            sb.append(spec.getName())
                    .append(NAME_PATTERN_SEPARATOR)
                    .append(spec.getPattern());
        }

        // For partitions ("a","x\ny") and ("b","z") the text before encoding is "a:x\ny;b:z".
        // Base64 keeps the multi-line patterns on one line.
        return Base64.getEncoder().encodeToString(
                sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes a base64 string back into a MultiPartitionInclusion.
     *
     * @param encoded The base64-encoded string
     * @return The decoded MultiPartitionInclusion
     * @throws RuntimeException if the encoding is malformed
     */
    public static MultiPartitionInclusion decode(String encoded) {
        // Malformed Base64 throws IllegalArgumentException. An empty input decodes to "", which
        // gives zero partitions.
        String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        List<PartitionSpec> specs = new ArrayList<>();
        if (decoded.isEmpty()) {
            return new MultiPartitionInclusion(specs);
        }

        // Trailing empty parts are dropped, so "a:x;" gives one partition, while "a:x;;b:y" throws
        // on the empty middle part.
        for (String part : decoded.split(PARTITION_SEPARATOR)) {
            int colonIndex = part.indexOf(NAME_PATTERN_SEPARATOR);
            if (colonIndex == -1) {
                throw new RuntimeException("Invalid partition spec format, expected 'name:pattern': " + part);
            }
            // Only the first ':' splits, so "a:b:c" gives name "a" and pattern "b:c".
            String name = part.substring(0, colonIndex);
            String pattern = part.substring(colonIndex + 1);
            specs.add(new PartitionSpec(name, pattern));
        }

        return new MultiPartitionInclusion(specs);
    }

    /**
     * Creates a MultiPartitionInclusion from a list of partition specs.
     *
     * @param partitions List of partition specifications
     * @return New MultiPartitionInclusion instance
     */
    public static MultiPartitionInclusion create(List<PartitionSpec> partitions) {
        return new MultiPartitionInclusion(partitions);
    }

    /**
     * Creates a MultiPartitionInclusion with a single partition.
     * Used for the simple case when only one partition is configured.
     *
     * @param pattern The file include pattern
     * @return MultiPartitionInclusion with single "default" partition
     */
    public static MultiPartitionInclusion singlePartition(String pattern) {
        // The resulting list is immutable.
        return new MultiPartitionInclusion(Collections.singletonList(
                new PartitionSpec("default", pattern)));
    }

    /**
     * Checks if multiple partitions are configured.
     */
    public boolean isMultiPartition() {
        return partitions.size() > 1;
    }

    /**
     * Gets the number of partitions.
     */
    public int getPartitionCount() {
        return partitions.size();
    }

    /**
     * Given a relative path, find which partition contains it.
     *
     * @param relativePath The path relative to the repository root
     * @return The first matching partition, or null if no partition matches
     */
    @Nullable
    public PartitionSpec findMatchingPartition(Path relativePath) {
        for (PartitionSpec spec : partitions) {
            // Each partition pattern is parsed again on every call.
            FileInclusion inclusion = new FileInclusion(spec.getPattern());
            // Use isIncluded for directories or files
            if (inclusion.isIncluded(relativePath, true) ||
                    inclusion.isIncluded(relativePath.resolve("any.file"), false)) {
                return spec;
            }
        }
        return null;
    }

    /**
     * Write the encoded inclusion to a file on disk.
     *
     * @param file The target file
     * @return The file that was written
     */
    public Path writeToFile(Path file) {
        try {
            // Creates the file or overwrites its existing contents.
            Files.write(file, encode().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write inclusion file: " + file, e);
        }
    }

    /**
     * Read an encoded inclusion from a file on disk.
     *
     * @param file The file containing the base64-encoded inclusion
     * @return The decoded MultiPartitionInclusion
     */
    public static MultiPartitionInclusion readFromFile(Path file) {
        try {
            // Trimming drops a trailing newline, which the Base64 decoder would reject.
            return decode(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read inclusion file: " + file, e);
        }
    }

    /**
     * Format for display in reports.
     * Shows each partition's name and pattern, with newlines in patterns escaped.
     */
    public String toDisplayString() {
        if (partitions.isEmpty()) {
            return "(empty)";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < partitions.size(); i++) {
            if (i > 0) {
                sb.append("; ");
            }
            PartitionSpec spec = partitions.get(i);
            sb.append(spec.getName())
                    .append(":")
                    .append(spec.getPattern().replace("\n", "\\n"));
        }
        return sb.toString();
    }
}
