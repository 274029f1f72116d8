/*
 * Locates the CLI's configuration root and the files beneath it, creating directories on demand
 * and unpacking classpath resources there. The root is resolved once, from MODERNE_CLI_HOME or
 * else the user home, and is cached in a static field that callers or tests can also set directly.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

@SuppressWarnings("unused")
public class ConfigurationDirectory {
    /**
     * Once this is non-null every lookup reuses it, so changes to the environment after the first
     * call have no effect.
     */
    @Setter
    private static @Nullable Path rootDir;

    @RequiredArgsConstructor
    public enum ConfigPath {
        MavenPomCacheFile("maven-cache.cache");

        private final String filename;

        public Path getPath() {
            return dotModerne().resolve(filename);
        }

        public Path getAbsolutePath() {
            return getPath().toAbsolutePath();
        }
    }

    /**
     * Each extra argument is a nested path segment under the root: dotModerne("a", "b") gives
     * root/a/b, which is created if absent.
     */
    public static Path dotModerne(String... other) {
        Path dotModerne = getRootDir();
        for (String p : other) {
            dotModerne = dotModerne.resolve(p);
        }
        if (!Files.exists(dotModerne)) {
            try {
                Files.createDirectories(dotModerne);
            } catch (IOException e) {
                throw new CommandException("Unable to create CLI configuration directory " + dotModerne, e);
            }
        }
        return dotModerne;
    }

    public static Path getDistDir() {
        return getRootDir().resolve("dist");
    }

    public static Path getRootDir() {
        return getRootDir(System.getenv());
    }

    @VisibleForTesting
    public static Path getRootDir(Map<String, String> env) {
        if (rootDir == null) {
            String cliHomePathname = env.get("MODERNE_CLI_HOME");
            if (cliHomePathname != null) {
                Path cliHomePath = Paths.get(cliHomePathname);
                // A MODERNE_CLI_HOME that names an existing regular file is ignored and the
                // default is used; a path that does not exist yet is accepted.
                if (!Files.exists(cliHomePath) || Files.isDirectory(cliHomePath)) {
                    rootDir = cliHomePath.toAbsolutePath();
                }
            }
        }

        if (rootDir == null) {
            // Unlike the environment path, this default is not passed through toAbsolutePath, and
            // getRootDir itself never creates the directory.
            rootDir = Paths.get(System.getProperty("user.home"), ".moderne", "cli");
        }

        return rootDir;
    }

    /**
     * Given a classpath resource, unpack it as an InputStream to the local resource directory ("dot moderne").
     *
     * @param resourceName A classpath resource.
     * @return The resource file on disk.
     */
    public static Path getClasspathResource(String resourceName) {
        // A resource missing from the classpath makes requireNonNull throw NullPointerException
        // before anything is written.
        try (InputStream resourceStream = Objects.requireNonNull(ConfigurationDirectory.class.getResourceAsStream("/" + resourceName))) {
            return getResource(resourceStream, resourceName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Copies the stream over any existing file at the same relative path under the root, creating
     * parent directories first.
     */
    public static Path getResource(InputStream resourceStream, String resourceName) {
        Path resourcePath = dotModerne().resolve(resourceName);
        try {
            Files.createDirectories(resourcePath.getParent());
            Files.copy(resourceStream, resourcePath, StandardCopyOption.REPLACE_EXISTING);
            return resourcePath;
        } catch (FileAlreadyExistsException e) {
            return resourcePath;
        } catch (IOException e) {
            // When the file cannot be replaced because it is locked, by an access denial on
            // Windows or by another process, the file already on disk is returned instead of
            // failing.
            if (e instanceof AccessDeniedException && OperatingSystem.isWindows()) {
                return resourcePath;
            } else if (e instanceof FileSystemException && e.getMessage().contains("being used by another process")) {
                return resourcePath;
            }
            throw new UncheckedIOException(e);
        }
    }

}
