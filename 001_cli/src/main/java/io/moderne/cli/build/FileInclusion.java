package io.moderne.cli.build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.PathUtils;
import org.eclipse.jgit.ignore.IgnoreNode;

/**
 * FileInclusion is a wrapper around IgnoreNode that includes files instead of excluding them.
 * It uses Git-style pattern matching syntax but inverts the logic - patterns match files to INCLUDE.
 *
 * Supports patterns like:
 * - "*.java" - include all Java files
 * - "src/main/**" - include everything under src/main
 * - "**\/*.java" - include all Java files recursively
 * - "!src/test/**" - exclude test directory
 *
 * Empty file means include nothing.
 * Single pattern "**\/*" (or equivalently "/") means include everything.
 */
public class FileInclusion {

    /**
     * Sentinel value representing "include everything" - equivalent to no file selector.
     * Pattern "**\/*" matches all files and directories.
     */
    public static final FileInclusion ALL = new FileInclusion("**/*");

    /**
     * Holds the normalized text, not the string passed to the constructor.
     */
    @Getter
    private final String pattern;
    private final boolean allIncluded;
    private final IgnoreNode ignoreNode;

    /**
     * Creates a FileInclusion from Git-style ignore patterns.
     * Patterns represent what to INCLUDE (not exclude).
     *
     * @param pattern Multi-line pattern string using Git ignore syntax
     */
    public FileInclusion(String pattern) {
        this.ignoreNode = new IgnoreNode();
        this.pattern = normalizePattern(pattern);
        // When everything is included, parsing is skipped and ignoreNode stays empty;
        // checkIncluded returns before ever consulting it.
        this.allIncluded = "**/*".equals(this.pattern);

        if (!allIncluded) {
            try {
                // The parser reads the bytes as UTF-8.
                ignoreNode.parse(new ByteArrayInputStream(this.pattern.getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Checks if a file path should be included based on the patterns.
     * Uses the same logic as Git ignore: later patterns override earlier ones.
     *
     * @param path The path to check (relative to search root)
     * @return true if the file should be included, false otherwise
     */
    public boolean isIncluded(Path path) {
        // A null verdict, meaning no rule matched at any level, counts as not included, as does a
        // negated "!" match.
        return Boolean.TRUE.equals(checkIncluded(path, false));
    }

    /**
     * Checks if a file or directory path should be included based on the patterns.
     * Uses the same logic as Git ignore: later patterns override earlier ones.
     *
     * @param path        The path to check (relative to search root)
     * @param isDirectory Whether the path represents a directory
     * @return true if the file should be included, false otherwise
     */
    public boolean isIncluded(Path path, boolean isDirectory) {
        return Boolean.TRUE.equals(checkIncluded(path, isDirectory));
    }

    @Nullable
    private Boolean checkIncluded(Path path, boolean isDirectory) {
        if (allIncluded) {
            return true;
        }

        // IgnoreNode's "ignored" answer is read as "included" here.
        Boolean result = ignoreNode.checkIgnored(PathUtils.separatorsToUnix(path.toString()), isDirectory);
        // A path no rule decides takes the verdict of its nearest ancestor that has one. For
        // "a/b/c.txt" it checks "a/b/c.txt", then "a/b", then "a".
        while (result == null && path.getParent() != null) {
            path = path.getParent();
            result = ignoreNode.checkIgnored(PathUtils.separatorsToUnix(path.toString()), true);
        }
        return result;
    }

    /**
     * Checks whether any file under the given directory could be included by this filter.
     * This is used for directory pruning during file walking - if this returns false,
     * the directory and its contents can be safely skipped.
     * <p>
     * This uses a heuristic based on the pattern prefixes:
     * - Returns true if a pattern could match paths under the directory
     * - Returns false only when no pattern could possibly match
     *
     * @param directoryPath The path of the directory to check (relative to search root)
     * @return true if files under this directory could be included, false if they definitely cannot
     */
    public boolean couldContainMatches(Path directoryPath) {
        if (allIncluded) {
            return true;
        }
        // An empty pattern includes nothing, so no directory is worth entering.
        if (pattern.isEmpty()) {
            return false;
        }
        String dirStr = directoryPath.toString();
        // An empty string is the search root.
        if (dirStr.isEmpty()) {
            // Root directory could contain matches
            return true;
        }
        Path dirUsedByCheckIncluded = directoryPath;
        Boolean direct = checkIncluded(dirUsedByCheckIncluded, true);
        if (Boolean.TRUE.equals(direct)) {
            return true;
        }
        // A negated rule matched the directory, so it is pruned without looking for re-included
        // children.
        if (Boolean.FALSE.equals(direct)) {
            return false;
        }
        for (String rawLine : pattern.split("\\R")) {
            String line = rawLine.trim().replace("\\", "/");
            if (line.isEmpty()) {
                continue;
            }
            String[] segments = line.split("/");
            StringBuilder childPrefix = new StringBuilder();
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];
                // A leading "/" yields an empty first segment, so "/src/x" builds "/", "/src",
                // "/src/x".
                if ((i > 0 && childPrefix.charAt(childPrefix.length() - 1) != '/') || segment.isEmpty()) {
                    childPrefix.append("/");
                }
                childPrefix.append(segment);
                String candidate = childPrefix.toString();
                // A lone "/" would normalize to include-everything and match any directory.
                if (candidate.equals("/")) {
                    continue;
                }
                // Each prefix is parsed into a fresh instance.
                if (new FileInclusion(candidate).isIncluded(directoryPath, true)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Normalizes the pattern by replacing literal "/" patterns with "**\/*"
     * which matches everything in Git ignore pattern syntax.
     */
    private String normalizePattern(String pattern) {
        StringBuilder normalized = new StringBuilder(pattern.length());
        String[] lines = pattern.split("\\R");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();

            // Check for edge case: a pattern that is a path separator
            // In git/rsync ignore syntax, '/' represents the project root directory
            // which means everything should be included
            if ("/".equals(line.trim())) {
                normalized.append("**/*");
            } else {
                normalized.append(line);
            }

            // Add newline if not the last line
            if (i < lines.length - 1) {
                // Lines are joined with "\n" only, with no trailing newline.
                normalized.append("\n");
            }
        }

        return normalized.toString();
    }
}
