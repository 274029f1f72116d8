package io.moderne.cli.utils;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Links;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public class FileUtils {

    public static Path createDirectoriesIfNotExists(Path dir) throws CommandException {
        if (!Files.exists(dir)) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new CommandException(String.format("Unable to create directory %s: %s",
                        dir, e.getMessage()), e);
            }
        }
        return dir;
    }

    public static void moveDirectory(Path beforePath, Path afterPath) {
        try {
            Files.move(beforePath, afterPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void copyDirectory(Path source, Path target) {
        try {
            // FOLLOW_LINKS copies the contents behind symlinks rather than the links themselves. A
            // link cycle fails the walk and surfaces as an UncheckedIOException.
            Files.walkFileTree(source, Collections.singleton(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Directories are created before their files are visited. The source root
                    // itself relativizes to an empty path and maps to target.
                    Path targetDir = target.resolve(source.relativize(dir));
                    Files.createDirectories(targetDir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Files already in target are overwritten. Files that exist only in target are
                    // left in place.
                    Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to copy directory from " + source + " to " + target, e);
        }
    }

    /**
     * Deletes a directory and all its contents.
     * This method will retry deleting files that may be briefly locked.
     */
    public static void deleteDirectory(Path dir) {
        // A missing directory is a no-op, not an error.
        if (!Files.exists(dir)) {
            return;
        }
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(Path directory, @Nullable IOException exc) throws IOException {
                    deleteWithRetry(directory);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    deleteWithRetry(file);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // The first path that still fails after retries aborts the whole walk. Everything
            // deleted up to that point stays deleted.
            throw new CommandException("Unable to delete " + dir, e, "Manually remove the repository directory " + Links.link(dir));
        }
    }

    /**
     * Attempts to delete a file with retry logic to handle transient locking issues.
     */
    private static void deleteWithRetry(Path path) throws IOException {
        // With three attempts the waits are 100 ms and then 200 ms, so the last failure is
        // rethrown after about 300 ms.
        int maxAttempts = 3;
        int attempt = 0;
        while (true) {
            try {
                // Ensure the file is writable before attempting to delete
                path.toFile().setWritable(true);
                Files.delete(path);
                return;
            } catch (IOException e) {
                attempt++;
                if (attempt >= maxAttempts) {
                    // If we've exhausted retries, rethrow the original exception
                    throw e;
                }
                // Brief pause to allow any locks to be released
                try {
                    Thread.sleep(100L * attempt);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the IOException from the failed delete is
                    // rethrown, so no further attempts are made.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    public static void deleteIfExists(@Nullable Path path) {
        if (path != null) {
            try {
                // Failures are swallowed, including on a non-empty directory, which is left in
                // place.
                Files.deleteIfExists(path);
            } catch (IOException e) {
                // ignore failed delete
            }
        }
    }

    // Invalid filesystem characters pattern for all OS
    private static final Pattern INVALID_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");

    // Trailing spaces/dots
    private static final Pattern TRAILING_SPACES_OR_DOTS = Pattern.compile("[\\s.]+$");

    // Reserved names on Windows
    private static final Pattern RESERVED_WINDOWS_NAMES = Pattern
            .compile("(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])$");

    /**
     * Step order matters. For example, "CON." loses its dot first, then matches a reserved name
     * and becomes "_CON". "a/b:c" becomes "a_b_c". "..." trims to empty and becomes "unnamed".
     */
    public static String sanitize(String fileName) {
        // Replace invalid characters
        String sanitized = INVALID_CHARS.matcher(fileName).replaceAll("_");

        // Remove trailing spaces or dots
        sanitized = TRAILING_SPACES_OR_DOTS.matcher(sanitized).replaceAll("");

        // Prevent reserved names
        if (RESERVED_WINDOWS_NAMES.matcher(sanitized).matches()) {
            sanitized = "_" + sanitized;
        }

        // Limit length to 255 characters
        if (sanitized.length() > 255) {
            // The limit counts UTF-16 chars, not encoded bytes.
            sanitized = sanitized.substring(0, 255);
        }

        return sanitized.isEmpty() ? "unnamed" : sanitized;
    }

    public static Path touch(Path path) {
        // getParent is null for a single-name relative path, which has no directory to create.
        if (path.getParent() != null) {
            createDirectoriesIfNotExists(path.getParent());
        }
        // An existing file is left untouched, contents included.
        if (!Files.exists(path)) {
            try {
                //noinspection ResultOfMethodCallIgnored
                path.toFile().createNewFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return path;
    }

    public static Path touchOrTruncate(Path path) {
        touch(path);
        // Truncate file to zero size
        try {
            // An already empty file is not reopened.
            if (Files.size(path) != 0) {
                Files.newOutputStream(path,
                                StandardOpenOption.TRUNCATE_EXISTING,
                                StandardOpenOption.WRITE)
                        .close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /**
     * Relativize a list of absolute paths against a root directory, resolving symlinks
     * on both sides so that paths reached through a symlink share a common prefix
     * with the real root dir.
     *
     * @param absolutePaths The list of absolute path strings to relativize
     * @param rootDir       The root directory to relativize against
     * @return A new list with relative paths. If a path cannot be resolved, it is
     * relativized from its nearest existing ancestor or lexically from its normalized form.
     */
    public static List<String> relativizeReal(List<String> absolutePaths, java.nio.file.Path rootDir) {
        // The result has the same size and order as the input, one entry per path.
        List<String> relative = new ArrayList<>(absolutePaths.size());
        java.nio.file.Path realRoot;
        try {
            realRoot = rootDir.toRealPath();
        } catch (IOException e) {
            // If the root cannot be resolved, for example because it does not exist, it is
            // compared lexically.
            realRoot = rootDir.toAbsolutePath().normalize();
        }
        for (String absPath : absolutePaths) {
            try {
                java.nio.file.Path realAbs = Paths.get(absPath).toRealPath();
                // Both sides are real paths, so symlinks resolve the same way. Paths outside the
                // root yield ".." segments.
                relative.add(realRoot.relativize(realAbs).toString());
            } catch (Exception e) {
                // File may not exist; strip rootDir prefix lexically
                java.nio.file.Path normalized = Paths.get(absPath).toAbsolutePath().normalize();
                // Walk up to find the nearest existing ancestor to resolve symlinks
                java.nio.file.Path existing = normalized;
                // This stops at the first existing ancestor. It reaches null only if not even the
                // filesystem root exists.
                while (existing != null && !Files.exists(existing)) {
                    existing = existing.getParent();
                }
                if (existing != null) {
                    try {
                        java.nio.file.Path realExisting = existing.toRealPath();
                        // Example: "/link/repo/new/A.java" with only "/link/repo" existing and
                        // /link pointing to /real resolves to "/real/repo" plus "new/A.java".
                        java.nio.file.Path suffix = existing.relativize(normalized);
                        relative.add(realRoot.relativize(realExisting.resolve(suffix)).toString());
                        continue;
                    } catch (IOException ex) {
                        // ignore resolution failure, fall through to lexical strip
                    }
                }
                relative.add(realRoot.relativize(normalized).toString());
            }
        }
        return relative;
    }

    public static boolean isPath(Path parentPath, String value) {
        try {
            Path p = Paths.get(value);
            // Relative values are checked against parentPath. Strings that are not valid paths
            // return false.
            return (p.isAbsolute() && Files.exists(p)) || (!p.isAbsolute() && Files.exists(parentPath.resolve(p)));
        } catch (Exception e) {
            return false;
        }
    }
}
