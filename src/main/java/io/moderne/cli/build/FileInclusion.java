package io.moderne.cli.build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.PathUtils;
import org.eclipse.jgit.ignore.IgnoreNode;

/**
 * Utility for determining if a file should be included based on
 * gitignore-style glob patterns and file size limits.
 * <p>
 * Supports standard gitignore pattern syntax including:
 * <ul>
 *   <li>Wildcards: * ? [] **</li>
 *   <li>Negation: ! (to include previously excluded files)</li>
 *   <li>Directory-only patterns: trailing /</li>
 *   <li>Character ranges: [a-z], [0-9], [!abc]</li>
 * </ul>
 */
public class FileInclusion {
    /**
     * 10 * 1000 * 1000 = 10,000,000 bytes, a decimal 10 MB. The product fits in an int before
     * widening to long.
     */
    private static final long DEFAULT_MAX_SIZE_BYTES = 10 * 1000 * 1000;
    public static final FileInclusion ALL = new FileInclusion("**/*");

    @Getter
    private final String pattern;
    @Getter
    private final long maxSizeBytes;
    private final boolean allIncluded;
    private final IgnoreNode ignoreNode = new IgnoreNode();


    public FileInclusion(String pattern) {
        this(pattern, DEFAULT_MAX_SIZE_BYTES);
    }

    /**
     * A maxSizeBytes of zero or less turns off the size check in isIncluded(Path, Path).
     */
    public FileInclusion(String pattern, long maxSizeBytes) {
        this.pattern = normalizePattern(pattern);
        this.maxSizeBytes = maxSizeBytes;
        allIncluded = "**/*".equals(this.pattern);
        if (!allIncluded) {
            try {
                ignoreNode.parse(new ByteArrayInputStream(this.pattern.getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Determines if a file at the given relative path should be included
     * based on the gitignore-style pattern.
     *
     * @param relativePath the path relative to the build directory
     * @return true if the file should be included, false otherwise
     */
    public boolean isIncluded(Path relativePath) {
        return Boolean.TRUE.equals(checkIncluded(relativePath, false));
    }

    /**
     * Determines if a file should be included based on both the pattern
     * and the file size.
     *
     * @param relativePath the path relative to the build directory (used for pattern matching)
     * @param absolutePath the absolute path to the file (used for size check)
     * @return true if the file matches the pattern and is under the size limit
     */
    public boolean isIncluded(Path relativePath, Path absolutePath) {
        if (!isIncluded(relativePath)) {
            return false;
        }

        if (maxSizeBytes > 0) {
            try {
                return Files.size(absolutePath) <= maxSizeBytes;
            } catch (IOException e) {
                // If the size can't be read, include the file anyway
                return true;
            }
        }

        return true;
    }

    /**
     * Use this overload when the caller knows the path is a directory, so that directory-only
     * rules with a trailing / can match.
     */
    public boolean isIncluded(Path path, boolean isDirectory) {
        return Boolean.TRUE.equals(checkIncluded(path, isDirectory));
    }

    /**
     * Here a matching rule means "include". Null means no rule matched the path or any of its
     * ancestors.
     */
    private @Nullable Boolean checkIncluded(Path path, boolean isDirectory) {
        if (allIncluded) {
            return true;
        }

        Boolean ignored = ignoreNode.checkIgnored(
                PathUtils.separatorsToUnix(path.toString()),
                isDirectory
        );

        // Walks up the ancestors, each checked as a directory, so a file under an included
        // directory is also included. For example, rule "src/" includes "src/a/B.java".
        while (ignored == null && path.getParent() != null) {
            path = path.getParent();
            ignored = ignoreNode.checkIgnored(PathUtils.separatorsToUnix(path.toString()), true);
        }

        return ignored;
    }

    /**
     * Tells whether a directory may hold included files, so a walk can skip subtrees that cannot.
     */
    public boolean couldContainMatches(Path directory) {
        if (allIncluded) {
            return true;
        }

        if (pattern.isEmpty()) {
            return false;
        }

        // An empty path is the root, which may always contain matches.
        if (directory.toString().isEmpty()) {
            return true;
        }

        Boolean included = checkIncluded(directory, true);

        if (Boolean.TRUE.equals(included)) {
            return true;
        } else if (Boolean.FALSE.equals(included)) {
            return false;
        }

        for (String line : pattern.split("\\R")) {
            String trimmed = line.trim().replace("\\", "/");
            if (trimmed.isEmpty()) {
                continue;
            }
            String[] segments = trimmed.split("/");

            StringBuilder cumulative = new StringBuilder();

            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];

                if ((i > 0 || segment.isEmpty()) && !cumulative.toString().equals("/")) {
                    cumulative.append("/");
                }

                cumulative.append(segment);


                if (cumulative.toString().equals("/")) {
                    continue; // a bare root prefix is not checked
                }

                String parsedLine = cumulative.toString();
                FileInclusion lineInclusion = new FileInclusion(parsedLine);
                if (lineInclusion.isIncluded(directory, true)) {
                    return true;
                }
            }

        }

        return false;
    }

    private String normalizePattern(String pattern) {
        StringBuilder lines = new StringBuilder(pattern.length());
        String[] split = pattern.split("\\R");
        for (int i = 0; i < split.length; i++) {
            String line = split[i].trim();
            if ("/".equals(line.trim())) {
                lines.append("**/*");
            } else {
                lines.append(line);
            }

            if (i < (split.length - 1)) {
                lines.append("\n");
            }
        }
        return lines.toString();
    }
}
