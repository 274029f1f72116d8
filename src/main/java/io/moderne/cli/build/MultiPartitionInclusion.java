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

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Handles encoding/decoding of inclusion patterns with multiple partitions.
 * <p>
 * Supports multiple independent partition specs separated by semicolons.
 * Each partition spec has the format "name:gitignore-pattern" where name is a label
 * and the gitignore-pattern is a multi-line string of gitignore rules joined by newlines.
 * <p>
 * The encoded form, which is also what gets written to a file, is
 * base64("partition1Name:partition1Pattern;partition2Name:partition2Pattern;...")
 */
@Value
@AllArgsConstructor
public class MultiPartitionInclusion {

    /**
     * A pattern must not contain ";", and a name must not contain ":". Decoding splits on these
     * characters.
     */
    private static final String PARTITION_SEPARATOR = ";";
    private static final String NAME_PATTERN_SEPARATOR = ":";

    @Value
    public static class PartitionSpec {
        String name;
        String pattern;
    }

    List<PartitionSpec> partitions;

    /**
     * Encodes this MultiPartitionInclusion into a base64 string.
     *
     * @return base64-encoded string in format "name:pattern;name:pattern;..."
     */
    public String encode() {
        // An empty partition list encodes to an empty string rather than base64 content.
        if (partitions.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < partitions.size(); i++) {
            if (i > 0) {
                sb.append(PARTITION_SEPARATOR);
            }
            PartitionSpec spec = partitions.get(i);
            sb.append(spec.getName()).append(NAME_PATTERN_SEPARATOR).append(spec.getPattern());
        }
        // UTF-8 is used here and in decode, so non-ASCII names and patterns round-trip.
        return Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes a base64-encoded inclusion pattern string into a MultiPartitionInclusion.
     * <p>
     * The decoded content should be in the format "name:pattern;name:pattern;...".
     *
     * @param encoded The base64-encoded string
     * @return A parsed MultiPartitionInclusion
     */
    public static MultiPartitionInclusion decode(String encoded) {
        // Throws IllegalArgumentException if the input is not valid base64.
        String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        List<PartitionSpec> specs = new ArrayList<>();
        if (decoded.isEmpty()) {
            return new MultiPartitionInclusion(specs);
        }
        // String.split drops trailing empty strings, so a trailing ";" adds no partition.
        for (String part : decoded.split(PARTITION_SEPARATOR)) {
            // Only the first colon separates the name, so a pattern may contain colons. For
            // example, "a:b:c" gives name "a" and pattern "b:c".
            int colonIndex = part.indexOf(NAME_PATTERN_SEPARATOR);
            if (colonIndex == -1) {
                throw new RuntimeException("Invalid partition spec format, expected 'name:pattern': " + part);
            }
            String name = part.substring(0, colonIndex);
            String pattern = part.substring(colonIndex + 1);
            specs.add(new PartitionSpec(name, pattern));
        }
        return new MultiPartitionInclusion(specs);
    }

    /**
     * Creates a MultiPartitionInclusion with multiple partition specs.
     *
     * @param partitions List of partition specs (each with name and pattern)
     * @return A MultiPartitionInclusion with the specified partitions
     */
    public static MultiPartitionInclusion create(List<PartitionSpec> partitions) {
        return new MultiPartitionInclusion(partitions);
    }

    /**
     * Creates a MultiPartitionInclusion with a single partition (default name).
     *
     * @param pattern The gitignore-style inclusion pattern
     * @return A MultiPartitionInclusion with one partition named "default"
     */
    public static MultiPartitionInclusion singlePartition(String pattern) {
        // The single partition is named "default".
        return new MultiPartitionInclusion(Collections.singletonList(new PartitionSpec("default", pattern)));
    }

    /**
     * Checks if this represents a multi-partition build (more than one partition).
     *
     * @return true if there are multiple partitions
     */
    public boolean isMultiPartition() {
        return partitions.size() > 1;
    }

    /**
     * Gets the number of partitions.
     *
     * @return Number of partitions
     */
    public int getPartitionCount() {
        return partitions.size();
    }

    /**
     * Given a relative path from repository root, finds the matching partition.
     * <p>
     * Uses FileInclusion to check if a directory path matches any partition pattern.
     * Each partition's pattern is a gitignore-style pattern, so we check if the directory
     * itself or any file under it matches.
     *
     * @param directory The directory path relative to repo root
     * @return The matching partition, or null if no partition matches
     */
    public @Nullable PartitionSpec findMatchingPartition(Path directory) {
        // Partitions are tried in list order and the first match wins, so earlier partitions take
        // precedence when patterns overlap.
        for (PartitionSpec partition : partitions) {
            // This builds and parses a new FileInclusion for every partition on every call.
            FileInclusion inclusion = new FileInclusion(partition.getPattern());
            // Check if the directory matches the pattern
            // We need to check both the directory itself and if any file under it would be included
            if (inclusion.isIncluded(directory, true) ||
                inclusion.isIncluded(directory.resolve("any.file"), false)) {
                return partition;
            }
        }
        return null;
    }

    /**
     * Writes the base64-encoded form of this MultiPartitionInclusion to a file.
     *
     * @param file The path to write to
     * @return The file path
     */
    public Path writeToFile(Path file) {
        try {
            // The file holds only the encoded string, with no trailing newline. readFromFile trims
            // whitespace in any case.
            Files.write(file, encode().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write inclusion file: " + file, e);
        }
    }

    /**
     * Reads a MultiPartitionInclusion from a file.
     * <p>
     * Expects the file to contain a base64-encoded inclusion string.
     * Whitespace around the content is trimmed.
     *
     * @param file The file to read from
     * @return The parsed MultiPartitionInclusion
     */
    public static MultiPartitionInclusion readFromFile(Path file) {
        try {
            String encoded = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            return decode(encoded);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read inclusion file: " + file, e);
        }
    }

    /**
     * Returns a human-readable string representation of this MultiPartitionInclusion.
     * <p>
     * Partitions are separated by semicolons, with name:pattern format for each.
     * Newlines in gitignore patterns are escaped as \n.
     *
     * @return Human-readable string like "default:*$\n; partition-a:src/**"
     */
    public String toDisplayString() {
        if (partitions.isEmpty()) {
            return "(empty)";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < partitions.size(); i++) {
            if (i > 0) {
                // The "; " separator is for display only and differs from the bare ";" used in
                // encode. Only "\n" is escaped, not "\r".
                sb.append("; ");
            }
            PartitionSpec spec = partitions.get(i);
            sb.append(spec.getName())
              .append(NAME_PATTERN_SEPARATOR)
              .append(spec.getPattern().replace("\n", "\\n"));
        }
        return sb.toString();
    }
}
