package io.moderne.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.quark.QuarkParser;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class BuildOutput {
    @Getter
    private final Path directory;
    @Getter
    private final int sourceFileCount;
    @Getter
    private final long createdTimeMs;
    @Getter
    private final long created;
    @Getter
    private final int lstFormatVersion;
    @Getter
    private final @Nullable String change;
    @Getter
    private final List<String> committers;
    @Getter
    private final long lineCount;
    @Getter
    private final @Nullable String cloneUrl;
    @Getter
    private final @Nullable String origin;
    @Getter
    private final @Nullable String branch;

    public static BuildOutput load(Path directory) {
        Path scmProps = directory.resolve("scm.properties");
        if (!Files.exists(scmProps)) {
            // Returns null both when scm.properties is absent and when it cannot be read.
            return null;
        }
        try (InputStream in = Files.newInputStream(scmProps)) {
            Properties props = new Properties();
            props.load(in);

            // Absent keys fall back to defaults, and lstFormatVersion defaults to 2. The creation
            // time is read from the key "createTimeMs". With no committers, split yields a
            // one-element list holding an empty string.
            return new BuildOutput(
                    directory,
                    Integer.parseInt(props.getProperty("sourceFileCount", "0")),
                    Long.parseLong(props.getProperty("createTimeMs", "0")),
                    Long.parseLong(props.getProperty("created", "0")),
                    Integer.parseInt(props.getProperty("lstFormatVersion", "2")),
                    props.getProperty("change"),
                    Arrays.asList(props.getProperty("committers", "").split(",")),
                    Long.parseLong(props.getProperty("lineCount", "0")),
                    props.getProperty("cloneUrl"),
                    props.getProperty("origin"),
                    props.getProperty("branch"));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the folder name, which equals the build id.
     */
    public String getBuildId() {
        // The slot's directory name doubles as the build id.
        return directory.getFileName().toString();
    }

    public static final String PUBLISH_PROPERTIES = "publish.properties";
    private static final String REMOTE_URI_KEY = "remoteUri";
    private static final String PUBLISHED_KEY = "published";

    @EqualsAndHashCode
    @ToString
    public static final class PublishInfo {
        @Getter private final @Nullable URI uri;
        @Getter private final @Nullable Instant published;

        public PublishInfo(@Nullable URI uri, @Nullable Instant published) {
            this.uri = uri;
            this.published = published;
        }
    }

    /**
     * Reads {@code publish.properties} from the slot directory. Returns the persisted
     * publication metadata, or {@code null} when the slot has not been published (or the
     * file cannot be read). {@link #getPublishedUri()} and {@link #getPublishedInstant()}
     * provide one-call accessors for the common fields.
     */
    public @Nullable PublishInfo readPublishInfo() {
        try (InputStream in = Files.newInputStream(directory.resolve(PUBLISH_PROPERTIES))) {
            Properties props = new Properties();
            props.load(in);
            String uri = props.getProperty(REMOTE_URI_KEY);
            String published = props.getProperty(PUBLISHED_KEY);
            Instant instant;
            try {
                // A malformed timestamp yields a null instant, but the URI is still returned.
                instant = published == null ? null : Instant.parse(published);
            } catch (DateTimeParseException e) {
                instant = null;
            }
            return new PublishInfo(uri == null ? null : URI.create(uri), instant);
        } catch (IOException e) {
            return null;
        }
    }

    /** Where the LST was published, or {@code null} if not yet published. */
    public @Nullable URI getPublishedUri() {
        // Each accessor re-reads publish.properties from disk.
        PublishInfo info = readPublishInfo();
        return info == null ? null : info.getUri();
    }

    /** When the LST was published, or {@code null} if not yet published. */
    public @Nullable Instant getPublishedInstant() {
        PublishInfo info = readPublishInfo();
        return info == null ? null : info.getPublished();
    }

    /** Returns {@code true} if a {@code publish.properties} file exists in the slot. */
    public boolean isPublished() {
        // This checks only existence, so it can be true while readPublishInfo returns null for an
        // unreadable file.
        return Files.exists(directory.resolve(PUBLISH_PROPERTIES));
    }

    /**
     * Returns the root of the LST artifacts on disk.
     */
    public Path getLstRoot() {
        return directory;
    }


    /**
     * Thrown by {@link #lockShared()} (and the operations that call it) when the slot
     * directory no longer exists.
     */
    @SuppressWarnings("java:S110")
    public static final class SlotMissingException extends IOException {
        public SlotMissingException(Path dir) {
            super("LST slot is gone for " + dir);
        }
    }

    /**
     * Resolves the on-disk lock file sibling for this slot. Throws
     * {@link SlotMissingException} if the slot does not currently exist.
     */
    private Path lockFileForSlot() throws IOException {
        Path real;
        try {
            // toRealPath follows symlinks, so every alias of a slot maps to the same lock file. A
            // missing slot surfaces as SlotMissingException rather than a plain
            // NoSuchFileException.
            real = directory.toRealPath();
        } catch (NoSuchFileException e) {
            throw new SlotMissingException(directory);
        }
        // The lock file sits beside the slot, not inside it. For example, slot "/x/abc" uses
        // "/x/abc.lock".
        return real.resolveSibling(real.getFileName() + ".lock");
    }

    /**
     * Acquires a shared lock on this slot's sibling {@code .lock} file. Multiple readers
     * may simultaneously hold a shared lock; an exclusive holder blocks shared acquirers
     * until released. Throws {@link SlotMissingException} if the slot was removed before
     * the lock could be acquired.
     * The caller must close the lock when done; prefer try-with-resources.
     */
    public FileLockHandle lockShared() throws IOException {
        // The slot can be deleted between resolving the lock path and getting the lock, so
        // existence is checked again while holding it. The handle is closed before throwing, so a
        // failed call never leaves a shared lock held.
        Path lockFile = lockFileForSlot();
        FileLockHandle handle = FileLockHandle.acquireShared(lockFile);
        if (!Files.exists(directory)) {
            handle.close();
            throw new SlotMissingException(directory);
        }
        return handle;
    }

    /**
     * Attempts to acquire an exclusive lock on this slot's sibling {@code .lock} file.
     *
     * @return a lock handle when acquired, or {@code null} if another process already holds
     *         the slot's lock or a reader currently holds a shared lock. Throws
     *         {@link SlotMissingException} if the slot does not currently exist.
     */
    public @Nullable FileLockHandle tryLockExclusive() throws IOException {
        // Unlike lockShared, existence is only checked before locking, through lockFileForSlot.
        return FileLockHandle.tryAcquireExclusive(lockFileForSlot());
    }

    /**
     * Checks whether the on-disk LST is up to date with respect to the repository files.
     */
    public boolean upToDate() throws IOException {
        Path manifestCsv = directory.resolve("manifest.csv");
        if (!Files.exists(manifestCsv)) {
            return false;
        }

        // Check each file in the manifest to see if the file checksum has changed.
        // Only files accepted by the parser are compared by checksum; the others just need to exist.
        Path repositoryRoot = directory.getParent().getParent().getParent();
        // The repository root is three levels above the slot. For example, "/repo/a/b/123" gives
        // "/repo". Parseable entries are found by exact Path equality with the resolved manifest
        // path.
        Set<Path> parseablePaths = new HashSet<>(OmniParser.builder(QuarkParser.builder().build())
                .build()
                .acceptedPaths(repositoryRoot));
        try (BufferedReader reader = Files.newBufferedReader(manifestCsv)) {
            // One MD5 digester is reused for every file. Its lowercase hex output must equal the
            // manifest checksum exactly.
            DigestUtils digest = new DigestUtils(MessageDigest.getInstance("MD5"));
            String line;
            // Line 0 is the header. A manifest with only a header counts as up to date.
            for (int i = 0; (line = reader.readLine()) != null; i++) {
                if (i == 0) {
                    // skip the header
                    continue;
                }

                Manifest.Entry entry = Manifest.fromAggregatedManifest(line);
                Path sourceFile = repositoryRoot.resolve(entry.getPath());
                // A missing file makes the LST stale whether or not it is parseable.
                if (!Files.exists(sourceFile)) {
                    return false;
                }
                if (!parseablePaths.contains(sourceFile)) {
                    continue;
                }
                try (InputStream fileIn = Files.newInputStream(sourceFile)) {
                    String currentChecksum = digest.digestAsHex(fileIn);
                    if (!currentChecksum.equals(entry.getChecksum())) {
                        return false;
                    }
                }
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the LST is reported as not up to date instead of failing.
            return false;
        }
    }
}
