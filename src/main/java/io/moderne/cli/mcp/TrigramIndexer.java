/*
 * Keeps an on-disk trigram search index of a repository's text files under .moderne/mcp/search in
 * the repository root. A full build walks the tree once. Afterwards a directory watcher feeds
 * changed paths into a concurrent set, and a debounce timer batches them into one incremental
 * update. Every index write (full build, batched flush and symbol enrichment) runs on the same
 * single-thread executor, so writes never overlap and run in submission order. After each
 * successful write an optional callback runs; set it with setOnStateChange before start or
 * buildBlocking to receive the first notification. close stops the watcher and both executors.
 */
package io.moderne.cli.mcp;

import io.methvin.watcher.DirectoryChangeEvent;
import io.methvin.watcher.DirectoryWatcher;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.parsing.SearchIndexing;
import io.moderne.trigrep.Document;
import io.moderne.trigrep.IndexUpdater;
import io.moderne.trigrep.IndexWriter;
import io.moderne.trigrep.Repository;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

/**
 * Manages a TriGrep trigram index for a repository. Builds the index on
 * startup, watches for file changes, and applies incremental updates.
 * The index is persisted to disk and reused across CLI restarts.
 */
public class TrigramIndexer {
    /**
     * Each new event restarts this delay, so a burst of saves with gaps under 300 ms yields a
     * single flush 300 ms after the last one.
     */
    private static final long DEBOUNCE_MS = 300;
    /**
     * Files larger than this many bytes are never indexed, and they are removed from the index if
     * they grow past this size.
     */
    private static final int MAX_FILE_SIZE = 2_000_000;

    private final Path repoRoot;
    private final RepositoryDirectory repoDir;
    private final Path indexDir;

    /**
     * One worker thread serializes all index mutations; as daemon threads, these workers do not
     * keep the JVM alive.
     */
    private final ExecutorService indexExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "trigram-indexer");
        t.setDaemon(true);
        return t;
    });
    /**
     * This executor only schedules; the delayed task hands the actual flush to indexExecutor.
     */
    private final ScheduledExecutorService debounceExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "trigram-debounce");
        t.setDaemon(true);
        return t;
    });

    private volatile ScheduledFuture<?> pendingUpdate;
    /**
     * Written by the watcher thread and drained by the index thread; a path saved many times
     * before a flush is stored only once.
     */
    private final Set<Path> pendingFiles = ConcurrentHashMap.newKeySet();

    /**
     * Stays null if start was never called or building the watcher failed, and in either case no
     * incremental updates happen.
     */
    private @Nullable DirectoryWatcher directoryWatcher;
    private volatile @Nullable Runnable onStateChange;

    public TrigramIndexer(Path repoRoot, RepositoryDirectory repoDir) {
        this.repoRoot = repoRoot;
        this.repoDir = repoDir;
        this.indexDir = repoRoot.resolve(".moderne").resolve("mcp").resolve("search");
    }

    /**
     * Build the full index synchronously. If an index already exists on disk,
     * this is a no-op.
     */
    public void buildBlocking() {
        // Runs on the caller thread. Any index file on disk is enough to skip the build, so an
        // existing index is not rebuilt here.
        if (!hasExistingIndex()) {
            buildIndex();
        }
    }

    /**
     * Build the index in the background if none exists yet, then start the
     * file watcher for incremental updates.
     */
    public void start() {
        // With an existing index, the callback fires right away on the caller thread; otherwise it
        // fires from the index thread when the build finishes.
        if (hasExistingIndex()) {
            fireStateChange();
        } else {
            indexExecutor.submit(this::buildIndex);
        }

        // The watcher starts even while the initial build is still queued. Flushes for events
        // during the build are submitted to the same executor, so they run after the build.
        try {
            directoryWatcher = DirectoryWatcher.builder()
                    .path(repoRoot)
                    .fileHashing(false)
                    .listener(this::handleWatchEvent)
                    .build();
            directoryWatcher.watchAsync();
        } catch (IOException ignored) {
            // Best effort
        }
    }

    private boolean hasExistingIndex() {
        if (!Files.isDirectory(indexDir)) {
            return false;
        }
        // Any file matching *.zoekt counts as an existing index.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(indexDir, "*.zoekt")) {
            return stream.iterator().hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    private void buildIndex() {
        try {
            Files.createDirectories(indexDir);
            AtomicInteger indexed = new AtomicInteger();

            // The repository name is the last path segment of repoRoot. The writer is closed
            // before fireStateChange runs, so a failure while closing skips the notification.
            try (IndexWriter writer = new IndexWriter(indexDir, Repository.of(repoRoot.getFileName().toString()))) {
                Files.walkFileTree(repoRoot, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        // The root itself is never skipped, even if it would match the exclusion
                        // rules.
                        if (!dir.equals(repoRoot) && shouldSkipDirectory(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        // Size comes from the walk's attributes before any read, so oversized
                        // files are never loaded into memory.
                        if (attrs.size() > MAX_FILE_SIZE) {
                            return FileVisitResult.CONTINUE;
                        }
                        if (repoDir.isGitIgnored(file)) {
                            return FileVisitResult.CONTINUE;
                        }
                        try {
                            byte[] bytes = Files.readAllBytes(file);
                            if (isBinary(bytes)) {
                                return FileVisitResult.CONTINUE;
                            }
                            // Index paths are relative with forward slashes, e.g. src\Main.java on
                            // Windows becomes src/Main.java. flushPendingUpdates builds its keys
                            // the same way.
                            String relativePath = repoRoot.relativize(file).toString().replace('\\', '/');
                            writer.add(new Document(
                                    relativePath,
                                    bytes,
                                    Collections.emptyList(),
                                    null,
                                    SearchIndexing.detectLanguage(relativePath),
                                    Collections.emptyList(),
                                    Collections.emptyList()));
                            indexed.incrementAndGet();
                        } catch (IOException | IllegalArgumentException ignored) {
                            // Skip unreadable files and trigrep validation failures
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        // A single unreadable entry does not abort the whole walk.
                        return FileVisitResult.CONTINUE;
                    }
                });
            }

            fireStateChange();
        } catch (IOException ignored) {
            // Index build failed
        }
    }

    private void flushPendingUpdates() {
        // Copies the set, then removes only the copied paths, so a new path added after the copy
        // stays for the next flush.
        Set<Path> files = new HashSet<>(pendingFiles);
        pendingFiles.removeAll(files);
        if (files.isEmpty()) {
            return;
        }

        try (IndexUpdater updater = new IndexUpdater(indexDir, Repository.of(repoRoot.getFileName().toString()))) {
            for (Path file : files) {
                String relativePath = repoRoot.relativize(file).toString().replace('\\', '/');
                // Deleted, oversized, ignored and binary files are all removed, so a file that
                // newly falls under one of these rules drops out of the index. A read failure
                // leaves the file's old entry unchanged.
                if (!Files.exists(file)) {
                    updater.remove(relativePath);
                    continue;
                }
                try {
                    if (Files.size(file) > MAX_FILE_SIZE || repoDir.isGitIgnored(file)) {
                        updater.remove(relativePath);
                        continue;
                    }
                    byte[] bytes = Files.readAllBytes(file);
                    if (isBinary(bytes)) {
                        updater.remove(relativePath);
                        continue;
                    }
                    updater.addOrUpdate(new Document(
                            relativePath,
                            bytes,
                            Collections.emptyList(),
                            null,
                            SearchIndexing.detectLanguage(relativePath),
                            Collections.emptyList(),
                            Collections.emptyList()));
                } catch (IOException ignored) {
                    // Skip unreadable files
                }
            }
            // Notifies once per batch, not once per file.
            fireStateChange();
        } catch (IOException ignored) {
            // Best effort
        }
    }

    private void handleWatchEvent(DirectoryChangeEvent event) {
        // Overflow means the watcher lost events, so the pending paths are incomplete and a full
        // build is queued instead.
        if (event.eventType() == DirectoryChangeEvent.EventType.OVERFLOW) {
            // Change events were lost — discard pending updates and rebuild the entire index
            pendingFiles.clear();
            indexExecutor.submit(this::buildIndex);
            return;
        }

        Path changedFile = event.path();
        if (shouldIgnoreChange(changedFile)) {
            return;
        }

        // Duplicate paths collapse in the set, and the debounce below merges the flushes into one.
        pendingFiles.add(changedFile);
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        ScheduledFuture<?> existing = pendingUpdate;
        if (existing != null) {
            // cancel(false) does not interrupt. A flush already handed to indexExecutor still
            // runs, and the newly scheduled one picks up any paths it left behind.
            existing.cancel(false);
        }
        pendingUpdate = debounceExecutor.schedule(
                () -> indexExecutor.submit(this::flushPendingUpdates),
                DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    private boolean shouldSkipDirectory(Path dir) {
        return RepositoryDirectory.directoryExcludedByDefault(dir) || repoDir.isGitIgnored(dir);
    }

    private boolean shouldIgnoreChange(Path file) {
        Path relative = repoRoot.relativize(file);
        // The first segment of the relative path decides, e.g. .git/objects/ab/cd gives .git and
        // is ignored. This also keeps the index's own writes under .moderne from triggering
        // updates.
        String topLevel = relative.getName(0).toString();
        if (topLevel.equals(".git") || topLevel.equals(".moderne")) {
            return true;
        }
        return RepositoryDirectory.directoryExcludedByDefault(file) || repoDir.isGitIgnored(file);
    }

    private static boolean isBinary(byte[] content) {
        // Only the first 8192 bytes are scanned; any zero byte there marks the file as binary, and
        // an empty file counts as text.
        int limit = Math.min(content.length, 8192);
        for (int i = 0; i < limit; i++) {
            if (content[i] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-index files with enriched content (e.g., containing symbol annotations)
     * so that enriched terms become searchable via trigram search.
     */
    public void enrichWithSymbols(Collection<Document> enrichedDocuments) {
        // An empty collection queues nothing and fires no notification.
        if (enrichedDocuments.isEmpty()) {
            return;
        }
        // Queued on the index thread, so enrichment follows any build or flush already submitted.
        // A later flush of the same path writes the plain file bytes again.
        indexExecutor.submit(() -> {
            try (IndexUpdater updater = new IndexUpdater(indexDir,
                    Repository.of(repoRoot.getFileName().toString()))) {
                for (Document doc : enrichedDocuments) {
                    updater.addOrUpdate(doc);
                }
                fireStateChange();
            } catch (IOException ignored) {
                // Best effort
            }
        });
    }

    public void setOnStateChange(Runnable callback) {
        this.onStateChange = callback;
    }

    private void fireStateChange() {
        // Read once into a local, so a concurrent setOnStateChange cannot change the callback
        // between the null check and the call. Callback exceptions are swallowed so indexing
        // continues.
        Runnable cb = onStateChange;
        if (cb != null) {
            try {
                cb.run();
            } catch (Exception ignored) {
                // Best effort
            }
        }
    }

    public void close() {
        // The watcher is closed first so no new events arrive while the executors shut down.
        if (directoryWatcher != null) {
            try {
                directoryWatcher.close();
            } catch (IOException ignored) {
                // Best effort
            }
        }
        // shutdownNow drops queued tasks and interrupts running ones, so a pending debounced flush
        // or a queued build is abandoned.
        debounceExecutor.shutdownNow();
        indexExecutor.shutdownNow();
    }
}
