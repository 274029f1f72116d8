package io.moderne.cli;

import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.Links;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.codec.digest.DigestUtils;
import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.Parser;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.quark.QuarkParser;

/**
 * Metadata for one LST jar, read from its scm.properties, plus helpers that open the jar as a file
 * system shared between concurrent callers.
 */
@Data
@AllArgsConstructor
public class LstJarFile {
    private Path location;
    private String groupId;
    private String artifactId;
    private String version;
    private String cloneUrl;
    private String origin;
    private String branch;
    private String change;
    private List<String> committers;
    private long lineCount;
    private long created;
    private long createdTimeMs;
    private int weight;
    private int sourceFileCount;
    private int dependencyResolutionTime;
    /**
     * The version of the LST format this jar was built with. Missing values are treated
     * as version 2.
     */
    private int lstFormatVersion;
    /**
     * The major Java version recorded in scm.properties, or null if none was recorded.
     */
    private @Nullable Integer javaVersion;
    /** The name of the build tool used to build this LST. Null if not recorded. */
    private @Nullable String buildTool;
    /** The build tool directory recorded when building this LST. Null if not recorded. */
    private @Nullable Path buildToolDir;

    /**
     * The jar must contain scm.properties with a numeric "created". A missing "created" makes
     * parseLong throw, and that becomes a CorruptedLstException like any other failure here.
     */
    public static LstJarFile load(Path jarPath) {
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            ZipEntry zipEntry = jarFile.getEntry("scm.properties");
            if (zipEntry == null) {
                throw new CorruptedLstException(jarPath, "scm.properties not present in jar");
            }

            try (InputStream in = jarFile.getInputStream(zipEntry)) {
                Properties scmProperties = new Properties();

                scmProperties.load(in);

                return new LstJarFile(
                        jarPath,
                        scmProperties.getProperty("groupId"),
                        scmProperties.getProperty("artifactId"),
                        scmProperties.getProperty("version"),
                        scmProperties.getProperty("cloneUrl"),
                        scmProperties.getProperty("origin"),
                        scmProperties.getProperty("branch"),
                        scmProperties.getProperty("change"),
                        Arrays.asList(scmProperties.getProperty("committers", "").split(",")),
                        Long.parseLong(scmProperties.getProperty("lineCount", "0")),
                        Long.parseLong(scmProperties.getProperty("created")),
                        Long.parseLong(scmProperties.getProperty("createTimeMs", "0")),
                        Integer.parseInt(scmProperties.getProperty("weight", "0")),
                        Integer.parseInt(scmProperties.getProperty("sourceFileCount", "0")),
                        Integer.parseInt(scmProperties.getProperty("dependencyResolutionTime", "0")),
                        // LSTs without a lstFormatVersion property are treated as format version 2
                        Integer.parseInt(scmProperties.getProperty("lstFormatVersion", "2")),
                        scmProperties.getProperty("javaVersion") == null ? null :
                                Integer.parseInt(scmProperties.getProperty("javaVersion")),
                        scmProperties.getProperty("buildTool"),
                        scmProperties.getProperty("buildToolDir") == null ? null :
                                Paths.get(scmProperties.getProperty("buildToolDir"))
                );
            }
        } catch (CorruptedLstException e) {
            throw e;
        } catch (Throwable t) {
            // Catches Throwable, so parse errors and Errors alike are reported as a corrupted LST.
            throw new CorruptedLstException(jarPath, t);
        }
    }

    /**
     * Returns null when publish.properties next to the jar is missing or unreadable, or has no
     * remoteUri. A remoteUri that is not a valid URI is not caught here and propagates as
     * IllegalArgumentException.
     */
    public @Nullable URI getPublishedUri() {
        Properties publishProperties = new Properties();
        try (InputStream is = Files.newInputStream(location.getParent().resolve("publish.properties"))) {
            publishProperties.load(is);
            String publishUri = publishProperties.getProperty("remoteUri");
            return publishUri == null ? null : URI.create(publishUri);
        } catch (IOException i) {
            // presumably no publish.properties
        }
        return null;
    }

    /**
     * Instant.parse expects an ISO-8601 instant in UTC. A value it cannot parse yields null, just
     * as a missing file does.
     */
    public @Nullable Instant getPublishedInstant() {
        Properties publishProperties = new Properties();
        try (InputStream is = Files.newInputStream(location.getParent().resolve("publish.properties"))) {
            publishProperties.load(is);
            String published = publishProperties.getProperty("published");
            return published == null ? null : Instant.parse(published);
        } catch (IOException | DateTimeParseException i) {
            // presumably no publish.properties, or an unparseable timestamp
        }
        return null;
    }

    public boolean isPublished() {
        // Checks the same file that getPublishedUri and getPublishedInstant read, since
        // resolveSibling resolves against the jar's parent directory.
        return Files.exists(location.resolveSibling("publish.properties"));
    }

    public String getBuildId() {
        // The build id is the name of the directory holding the jar.
        return location.getParent().getFileName().toString();
    }

    /**
     * @return source file count from scm.properties, falling back to the number of
     * manifest.csv entries, or 0 if neither is available.
     * Use sparingly, since the fallback opens the LST jar.
     */
    public int getSourceFileCount() {
        // Zero is treated as "not recorded", so an LST that truly has no source files still falls
        // through to the manifest.
        if (sourceFileCount > 0) {
            return sourceFileCount;
        }
        // Fallback: read manifest.csv for older LSTs without sourceFileCount in scm.properties
        return process(location, lstRoot -> {
            try {
                Path manifest = lstRoot.resolve("manifest.csv");
                if (!Files.exists(manifest)) {
                    // For example, a manifest with a header and 3 rows has 4 lines and gives 3. An
                    // empty file gives max(0, -1) = 0.
                    return 0;
                }
                try (Stream<String> lines = Files.lines(manifest)) {
                    // Subtract 1 for the CSV header row
                    return (int) Math.max(0, lines.count() - 1);
                }
            } catch (IOException e) {
                return 0;
            }
        });
    }

    /**
     * True only when every manifest entry exists with a matching MD5 checksum and every path the
     * parser accepts under the repository root is listed in the manifest.
     */
    public boolean upToDate() throws IOException {
        try (JarFile jarFile = new JarFile(location.toFile());
             InputStream in = manifestInputStream(jarFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            // The jar is expected four directories below the repository root, e.g.
            // root/a/b/buildId/x.jar.
            Path repositoryRoot = location.getParent().getParent().getParent().getParent();

            List<Path> parseablePaths = OmniParser.builder(QuarkParser.builder().build()).build().acceptedPaths(repositoryRoot);
            String line;
            int i = 0;
            DigestUtils digest = new DigestUtils(MessageDigest.getInstance("MD5"));
            Path manifestRootPath = null;
            while ((line = reader.readLine()) != null) {
                // skip header
                if (i++ == 0) {
                    continue;
                }

                Manifest.Entry entry = Manifest.fromAggregatedManifest(line);
                Path path = entry.getPath();

                /*
                 * If manifest file paths are absolute, they need to be mapped to the repository root. The first
                 * entry determines the mapping: the longest trailing part of its path that is an existing file
                 * under the repository root marks the remainder as the manifest's root path.
                 */

                if (i == 2 && (path.isAbsolute() || path.toString().startsWith("/"))) {
                    // start with the whole path, made relative
                    Path maybeRoot = path.subpath(0, path.getNameCount());

                    // Example: entry /home/u/repo/src/A.java with src/A.java under the repository
                    // root. The loop tries u/repo/src/A.java, repo/src/A.java and then src/A.java,
                    // which matches, so manifestRootPath becomes /home/u/repo.
                    int j = 1;
                    while (j < path.getNameCount() && !Files.isRegularFile(repositoryRoot.resolve(maybeRoot))) {
                        maybeRoot = path.subpath(j++, path.getNameCount());
                    }

                    // Checked again because the loop can also stop by running out of names. In
                    // that case manifestRootPath stays null.
                    if (Files.isRegularFile(repositoryRoot.resolve(maybeRoot))) {
                        manifestRootPath = path.getRoot().resolve(path.subpath(0, path.getNameCount() - maybeRoot.getNameCount()));
                    }
                }

                // Without a mapping, an absolute entry path is used unchanged, because resolve
                // returns an absolute argument as is.
                Path sourcePath = repositoryRoot.resolve(manifestRootPath != null ? manifestRootPath.relativize(path) : path);
                if (!Files.exists(sourcePath)) {
                    return false;
                }

                String checksum = entry.getChecksum();
                // Reads each file's full contents. The digest instance is reused across entries.
                String currentChecksum = digest.digestAsHex(sourcePath.toFile());
                if (!currentChecksum.equals(checksum)) {
                    return false;
                }

                // this path is covered by the manifest
                parseablePaths.remove(sourcePath);
            }

            // the jar is up to date if we exhausted every parseable source path
            return parseablePaths.isEmpty();
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised in this block, such as from relativize, counts
            // as "not up to date" rather than an error.
            return false;
        } catch (NoSuchAlgorithmException e) {
            throw new CommandException("Failed to create source file checksum digest used in the LST's manifest.csv", e);
        }
    }

    private static InputStream manifestInputStream(JarFile jarFile) throws IOException {
        ZipEntry manifestEntry = jarFile.getEntry("manifest.csv");
        if (manifestEntry == null) {
            throw new IllegalArgumentException("manifest.csv not present in jar");
        }
        return jarFile.getInputStream(manifestEntry);
    }

    /**
     * Opens this LST jar for the duration of {@code f} and passes it the root of the jar's
     * file system. Concurrent calls for the same jar share one open {@link FileSystem},
     * which is closed when the last caller is done.
     */
    public void process(Consumer<Path> f) {
        process(location, f);
    }

    /**
     * Opens this LST jar for the duration of {@code f}, returning a value. Otherwise identical
     * to {@link #process(Consumer)}.
     */
    public <T> T process(Function<Path, T> f) {
        return process(location, f);
    }

    /**
     * Keyed by the real path, so different paths to the same jar share one file system. release
     * runs even if f or acquire throws. A failed open leaves no map entry, so release then does
     * nothing.
     */
    public static void process(Path lstJar, Consumer<Path> f) {
        Path realPath = resolveRealPath(lstJar);
        try {
            f.accept(root(acquire(realPath)));
        } finally {
            release(realPath);
        }
    }

    public static <T> T process(Path lstJar, Function<Path, T> f) {
        Path realPath = resolveRealPath(lstJar);
        try {
            return f.apply(root(acquire(realPath)));
        } finally {
            release(realPath);
        }
    }

    /**
     * Reference-counted per jar. The map is only touched inside the synchronized acquire and
     * release.
     */
    private static final Map<Path, SharedFileSystem> sharedFileSystems = new HashMap<>();

    private static synchronized FileSystem acquire(Path lstRealPath) {
        // Opening happens under the class lock, so first opens of different jars are serialized.
        SharedFileSystem sharedFileSystem = sharedFileSystems.computeIfAbsent(lstRealPath, path -> new SharedFileSystem(open(path)));
        sharedFileSystem.acquire();
        return sharedFileSystem.fs;
    }

    private static synchronized void release(Path lstRealPath) {
        SharedFileSystem sharedFileSystem = sharedFileSystems.get(lstRealPath);

        // The entry is removed before closing, so a later acquire opens a fresh file system.
        if (sharedFileSystem != null && sharedFileSystem.release() == 0) {
            sharedFileSystems.remove(lstRealPath);
            try {
                sharedFileSystem.fs.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static Path resolveRealPath(Path lstJar) {
        try {
            return lstJar.toRealPath();
        } catch (IOException e) {
            // the real path is used as the key for the shared file system, so the jar must exist
            throw new UncheckedIOException("LST jar does not exist: " + lstJar, e);
        }
    }

    /**
     * Open the LST jar as a FileSystem. If the jar can't be opened, delete the file so the
     * next download fetches a fresh copy.
     */
    private static FileSystem open(Path lstJar) {
        try {
            // The map ensures this class opens each jar URI only once at a time. The zip provider
            // refuses a second open file system for the same URI.
            return FileSystems.newFileSystem(URI.create("jar:" + lstJar.toUri()), Collections.emptyMap());
        } catch (IOException e) {
            try {
                // A failed delete is ignored, and the open failure is still thrown.
                Files.deleteIfExists(lstJar);
            } catch (IOException ignored) {
            }
            throw new UncheckedIOException("Corrupt LST jar (deleted for re-download): " + lstJar, e);
        }
    }

    private static Path root(FileSystem fs) {
        // A zip file system has a single root directory.
        return fs.getRootDirectories().iterator().next();
    }

    /**
     * refCount is only changed while the class lock is held.
     */
    private static class SharedFileSystem {
        final FileSystem fs;
        private int refCount = 0;

        SharedFileSystem(FileSystem fs) {
            this.fs = fs;
        }

        void acquire() {
            refCount++;
        }

        int release() {
            return --refCount;
        }
    }

    public static class CorruptedLstException extends RuntimeException {
        private final Path path;

        private CorruptedLstException(Path path, Throwable cause) {
            super(cause);
            this.path = path;
        }

        private CorruptedLstException(Path path, String message) {
            super(message);
            this.path = path;
        }

        public CommandException toCommandException(RepositoryDirectory.Partition partition) {
            String message = "Error loading LST " + Links.link(path);
            // Only the message-only constructor leaves the cause null. Such failures show their
            // message inline, while wrapped causes are shown with their stack instead.
            if(getCause() == null) {
                message += "\n" + Icons.FAILURE + " " + getMessage();
            }
            return CommandException.builder(message)
                    .suggest("Verify that the project can be cloned without errors or warnings")
                    .suggest(Ansi.ansi().a("Use ").bold().a(CommandName.get()).a(" build ").a(partition.getDirectory().getRootDir()).a(" --no-download").boldOff().a(" to rebuild the LST"))
                    .cause(this)
                    .showCause(getCause() != null)
                    .showStack(getCause() != null)
                    .build();
        }
    }
}
