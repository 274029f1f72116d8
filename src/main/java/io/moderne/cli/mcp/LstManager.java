/*
 * Keeps a repository's LST store usable while the repository changes. At start the cache decides
 * whether to reuse the store, patch it from a git diff, or rebuild it from the build steps. After
 * that a directory watcher queues changed paths, and a debounced flush re-parses them into the
 * same store. Full builds, flushes, cache-driven updates and symbol enrichment all run as tasks on
 * one single-threaded daemon executor, so they never overlap each other. `applyRecipeResults`
 * writes to the store on the caller's thread and suppresses watcher events for the paths it
 * touched. The fields `state`, `storeDir`, `coveredSourcePaths` and `pendingChanges` are shared
 * between the executor, the watcher thread and external callers.
 */
package io.moderne.cli.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.methvin.watcher.DirectoryChangeEvent;
import io.methvin.watcher.DirectoryWatcher;
import io.moderne.cli.Repository;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.ext.GradleBuildStep;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.build.step.resource.ResourceBuildStep;
import io.moderne.cli.parsing.LstWriter;
import io.moderne.cli.parsing.SearchIndexing;
import io.moderne.serialization.TreeSerializer;
import io.moderne.serialization.v3.V3Reader;
import io.moderne.trigrep.Document;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.java.JavaParser;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;
import org.dorlerio.tree.ParsingEventListener;

/**
 * Manages the lifecycle of an LST store for an MCP server instance.
 * Builds the LST in the background (or reuses a cached one), keeps it
 * incrementally updated via file system watching, and writes recipe
 * results back into the V3 store.
 */
public class LstManager {

    /**
     * BUILDING covers a full build. PARTIALLY_READY is entered once the first build step has
     * produced a readable store while later steps still run. FAILED is set when clearing the cache
     * or the whole build throws.
     */
    public enum State {
        NOT_STARTED, BUILDING, PARTIALLY_READY, READY, FAILED
    }

    /**
     * PARTIALLY_READY counts as available, so flushes and readers may use the store while later
     * build steps are still adding files to it.
     */
    public boolean isLstAvailable() {
        return state == State.READY || state == State.PARTIALLY_READY;
    }

    /**
     * Each watch event cancels the pending flush and schedules a new one this far out. A burst of
     * saves 100 ms apart therefore produces one flush, 500 ms after the last save.
     */
    private static final long DEBOUNCE_MS = 500;
    /**
     * Stored under lstDir and replaced through a ".tmp" sibling, so a partly written file is never
     * read under this name.
     */
    private static final String PARSING_EVENTS_FILENAME = "parsing-events.json";

    private final Path repoRoot;
    private final RepositoryDirectory repoDir;
    private final Path lstDir;
    private final LstCache cache;

    /**
     * Volatile because the executor thread writes it while the watcher thread and callers read it.
     */
    private volatile State state = State.NOT_STARTED;
    /**
     * Stays null until a cache is reused or a build step produces meta.bin. While it is null,
     * flushes and `applyRecipeResults` do nothing.
     */
    private volatile @Nullable Path storeDir;

    /**
     * One writer serves the full build, incremental flushes and recipe results. It also supplies
     * the read lock handed out by `getV3ReadLock`.
     */
    private final LstWriter lstWriter = new LstWriter(3, null);
    /**
     * Repo-relative paths with forward slashes. This set decides whether a re-parsed file replaces
     * a stored one or is added, and whether a vanished file counts as a deletion.
     */
    private final Set<String> coveredSourcePaths = ConcurrentHashMap.newKeySet();

    private final LstBuildStatus buildStatus = new LstBuildStatus();
    /**
     * A single daemon thread serializes every submitted task and does not keep the JVM alive on
     * exit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            r -> { var t = new Thread(r, "lst-builder"); t.setDaemon(true); return t; });
    /**
     * Always replaced with a new immutable list rather than mutated, so readers on other threads
     * see either the old list or the new one.
     */
    private volatile List<Path> compileClasspath = List.of();

    /**
     * Absolute paths from the watcher and from cache diffs. Repeated paths are collapsed only when
     * a flush drains the queue.
     */
    private final ConcurrentLinkedQueue<Path> pendingChanges = new ConcurrentLinkedQueue<>();
    /**
     * Paths touched by `applyRecipeResults`. The watcher ignores them until a task clears them
     * 1500 ms later.
     */
    private final Set<Path> suppressedPaths = ConcurrentHashMap.newKeySet();
    /**
     * Handle to the most recently scheduled flush, kept so the next event can cancel it.
     */
    private volatile @Nullable ScheduledFuture<?> pendingFlush;
    private @Nullable DirectoryWatcher directoryWatcher;
    /**
     * Set by `close`. It stops the build loop before its next step and turns later flushes into
     * no-ops.
     */
    private volatile boolean shuttingDown;

    /**
     * Run synchronously on whichever thread changed the state or the store. Exceptions it throws
     * are logged to build.log.
     */
    @lombok.Setter
    private volatile @Nullable Runnable onStateChange;

    /**
     * Read at each enrichment call. If it is still null then, that enrichment is skipped and not
     * repeated later.
     */
    @lombok.Setter
    private volatile @Nullable TrigramIndexer trigramIndexer;

    @lombok.Setter
    private volatile @Nullable ParsingEventListener parsingEventListener;

    public LstManager(Path repoRoot, RepositoryDirectory repoDir) {
        this.repoRoot = repoRoot;
        this.repoDir = repoDir;
        // The store lives under .moderne, which `shouldIgnoreChange` skips, so the store's own
        // writes never trigger a flush.
        this.lstDir = repoRoot.resolve(".moderne").resolve("mcp").resolve("lst");
        this.cache = new LstCache(repoRoot, lstDir);
    }

    /**
     * Starts LST initialization and file watching.
     * If a cached LST with matching tree hash exists, loads it immediately.
     * Otherwise, triggers a background build.
     */
    public void start() {
        // The cache's outcome selects one of three startup paths. In every path, file watching
        // starts afterwards.
        var result = cache.validate();

        switch (result.outcome()) {
            case REUSE -> {
                // Tree matches, cache is complete
                storeDir = result.v3Path();
                coveredSourcePaths.addAll(result.coveredPaths());
                restoreCachedManifest();
                state = State.READY;
                fireStateChange();
                // Enrichment from the whole store runs on the executor, so `start` returns without
                // reading the store.
                executor.submit(() -> pushSymbolEnrichmentFromStore(result.v3Path()));

                // Drain accumulated changes
                if (!pendingChanges.isEmpty()) {
                    // Changes queued before `start` are drained through the normal debounce rather
                    // than flushed at once.
                    executor.submit(this::scheduleFlush);
                }
            }
            case INCREMENTAL_UPDATE -> {
                // Cache exists but tree/worktree diverged — apply diff in background
                storeDir = result.v3Path();
                coveredSourcePaths.addAll(result.coveredPaths());
                restoreCachedManifest();
                // Callers may query the old store until the queued diff below has been flushed.
                state = State.READY; // serve from stale cache
                fireStateChange();

                executor.submit(() -> {
                    pendingChanges.addAll(result.changedJavaFiles());
                    pendingChanges.addAll(result.newJavaFiles());
                    for (String deleted : result.deletedFiles()) {
                        // Deleted files arrive as repo-relative strings. Resolving them to
                        // absolute paths lets the flush relativize them the same way as watcher
                        // paths.
                        pendingChanges.add(repoRoot.resolve(deleted));
                    }
                    // The state is already READY, so the availability guard in
                    // `flushPendingUpdates` lets this flush proceed.
                    flushPendingUpdates();
                    // Update cache metadata with new tree hash
                    writeCacheMetadata();
                    pushSymbolEnrichmentFromStore(storeDir);
                    // Drain any changes that accumulated during the update
                    if (!pendingChanges.isEmpty()) {
                        scheduleFlush();
                    }
                });
            }
            case FULL_REBUILD -> {
                state = State.BUILDING;
                fireStateChange();
                // `buildLst` checks the cache again itself before rebuilding.
                executor.submit(this::buildLst);
            }
        }

        // Start file watcher
        try {
            // The watcher starts regardless of the cache outcome. While BUILDING, its events are
            // only queued, not flushed.
            directoryWatcher = DirectoryWatcher.builder()
                    .path(repoRoot)
                    .fileHashing(false)
                    .listener(this::handleWatchEvent)
                    .build();
            // Watching runs asynchronously, so `start` returns right away. If building the watcher
            // throws IOException, `directoryWatcher` stays null and no changes are tracked.
            directoryWatcher.watchAsync();
        } catch (IOException e) {
            // File watching is best-effort; server can still work with stale data
        }
    }

    /**
     * Forces a full rebuild, ignoring any cached data.
     * Deletes the old cache, resets state, and rebuilds.
     */
    public void forceRebuild() {
        // Set on the caller's thread before the task runs. `isLstAvailable` turns false at once,
        // so watcher events are only queued until the rebuild ends.
        state = State.BUILDING;
        fireStateChange();
        executor.submit(this::doForceRebuild);
    }

    /**
     * Wipes the whole lstDir, including the build output and the .m2cache directory used by the
     * build job. It then runs `buildLst` with coverage and counts reset.
     */
    private void doForceRebuild() {
        try {
            if (Files.exists(lstDir)) {
                RecipeRunner.deleteRecursively(lstDir);
            }
            storeDir = null;
            coveredSourcePaths.clear();
            buildStatus.clear();
        } catch (IOException e) {
            // `buildLst` is not reached in this case, so the state stays FAILED until another
            // rebuild.
            state = State.FAILED;
            buildStatus.setFailureReason("Failed to clear cache: " + e.getMessage());
            fireStateChange();
            return;
        }
        buildLst();
    }

    private void buildLst() {
        // The start time recorded here lets `buildCacheManifest` compute buildElapsedMs as the
        // time since this point.
        buildStatus.markBuildStarted();

        try {
            // The cache is checked again, so a queued or forced build can still end in reuse or an
            // incremental update instead of a full rebuild.
            var result = cache.validate();

            switch (result.outcome()) {
                case REUSE -> {
                    // Cache is complete and up to date — file system matches the git tree
                    storeDir = result.v3Path();
                    coveredSourcePaths.addAll(result.coveredPaths());
                    restoreCachedManifest();
                    state = State.READY;
                    fireStateChange();
                    pushSymbolEnrichmentFromStore(storeDir);
                    if (!pendingChanges.isEmpty()) {
                        scheduleFlush();
                    }
                }
                case INCREMENTAL_UPDATE -> {
                    // Cache exists but tree/worktree diverged — apply diff
                    storeDir = result.v3Path();
                    coveredSourcePaths.addAll(result.coveredPaths());
                    restoreCachedManifest();
                    state = State.READY;
                    fireStateChange();

                    pendingChanges.addAll(result.changedJavaFiles());
                    pendingChanges.addAll(result.newJavaFiles());
                    for (String deleted : result.deletedFiles()) {
                        pendingChanges.add(repoRoot.resolve(deleted));
                    }
                    flushPendingUpdates();
                    // Update cache metadata with new tree hash
                    writeCacheMetadata();
                    pushSymbolEnrichmentFromStore(storeDir);
                    // Drain any changes that accumulated during the update
                    if (!pendingChanges.isEmpty()) {
                        scheduleFlush();
                    }
                }
                // Full rebuild: the old store directory is removed and recreated empty before any
                // step runs.
                default -> {
                    if (Files.exists(lstDir)) {
                        RecipeRunner.deleteRecursively(lstDir);
                    }
                    Files.createDirectories(lstDir);

                    // Materialize all source files from the repository directory
                    var repo = new Repository(repoRoot, GitProvenance.fromProjectDirectory(repoRoot, Repository.BUILD_ENVIRONMENT));

                    // Parse for all languages, not just the detected primary build tool: no step
                    // defers to an earlier one.
                    var steps = List.<BuildStep>of(
                            new GradleBuildStep(false, FileInclusion.ALL),
                            new MavenBuildStep(false, FileInclusion.ALL),
                            new ResourceBuildStep(FileInclusion.ALL)
                    );

                    // The steps write their LSTs under build/, from where they go into the store.
                    var logPath = lstDir.resolve("build.log");
                    // Progress is sent to a no-op bar, so build steps report progress that nobody
                    // displays.
                    var progress = new RemoteProgressBarReceiver(new NoopProgressBar());
                    // Steps write their LSTs under lstDir/build and use lstDir/.m2cache, so all
                    // build artifacts sit inside the directory this class deletes on rebuild.
                    var job = new BuildJob(repo, lstDir.resolve("build"), steps, false,
                            lstDir.resolve(".m2cache"),
                            progress);

                    // Cleared so the manifest lists only the counts from this build.
                    buildStatus.getSourceFilesByBuildStepMutable().clear();

                    for (BuildStep step : job.getSteps()) {
                        // Checked only between steps; a step that is already running finishes
                        // before the loop stops.
                        if (shuttingDown) {
                            break;
                        }
                        try {
                            // A step whose validation throws is skipped without being logged or
                            // counted as failed.
                            step.validate(job);
                        } catch (Throwable e) {
                            continue;
                        }
                        // A step with nothing to build is skipped and records no count.
                        if (!step.hasWork(job)) {
                            continue;
                        }

                        buildStatus.setCurrentBuildStep(step.getDisplayName());

                        try {
                            // Each step gets a directory named after its lowercased simple class
                            // name, e.g. build/gradlebuildstep for `GradleBuildStep`.
                            Path stepDir = Files.createDirectories(job.getBuildDir().resolve(step.getClass().getSimpleName().toLowerCase()));
                            step.build(job, stepDir, progress);
                            List<SourceFile> built = readLsts(stepDir);
                            // Each step's files are appended to the same store as additions only,
                            // so later steps add to what earlier steps wrote.
                            lstWriter.update(lstDir, Map.of(), built, Set.of());
                            buildStatus.getSourceFilesByBuildStepMutable().put(step.getDisplayName(), built.size());
                            coveredSourcePaths.addAll(built.stream()
                                    .map(sf -> sf.getSourcePath().toString().replace('\\', '/')).toList());

                            // The presence of meta.bin is treated as the sign that the store is
                            // readable. The first successful step moves BUILDING to
                            // PARTIALLY_READY, and the manifest is rewritten after each step.
                            if (Files.exists(lstDir.resolve("meta.bin"))) {
                                storeDir = lstDir;
                                if (state == State.BUILDING) {
                                    state = State.PARTIALLY_READY;
                                    fireStateChange();
                                }
                                writeCacheMetadata();
                            }
                        } catch (Throwable e) {
                            // A failing step is recorded and logged, and the loop moves on, so one
                            // broken build tool does not stop the other languages.
                            buildStatus.addFailedBuildStep(step.getDisplayName());
                            LstManagerUtils.appendLog(logPath, step.getDisplayName() + " failed: " + e.getMessage());
                        }
                    }
                    progress.close();

                    // READY is set even if every step failed or was skipped. In that case
                    // `storeDir` may still be null, and later flushes do nothing.
                    state = State.READY;
                    fireStateChange();
                    writeCacheMetadata();

                    // Enrich the trigram index with symbol names from the V3 store
                    if (storeDir != null) {
                        pushSymbolEnrichmentFromStore(storeDir);
                    }

                    // Events that arrived during BUILDING were only queued, so they are drained
                    // here once the build is done.
                    if (!pendingChanges.isEmpty()) {
                        scheduleFlush();
                    }
                }
            }
        } catch (Throwable e) {
            // The failure reason is derived from the exception together with build.log. The error
            // itself is appended to error.log.
            buildStatus.setFailureReason(LstManagerUtils.buildFailureReason(e, lstDir.resolve("build.log")));
            state = State.FAILED;
            fireStateChange();
            LstManagerUtils.appendLog(lstDir.resolve("error.log"), e.getClass().getName() + ": " + e.getMessage());
        }
    }

    /**
     * Adds compile classpath entries for incremental re-parsing.
     */
    public void addCompileClasspathEntries(Collection<Path> entries) {
        // Merges in order and drops duplicates. For example, [a, b] plus [b, c] gives [a, b, c],
        // which is then published as a new immutable list.
        var existing = new LinkedHashSet<>(compileClasspath);
        existing.addAll(entries);
        compileClasspath = List.copyOf(existing);
    }

    private void flushPendingUpdates() {
        // Exits while building or failed, after close, or before any store exists. Queued paths
        // stay queued for a later flush.
        if (shuttingDown || !isLstAvailable() || storeDir == null) {
            return;
        }

        // Draining into a set collapses repeated events, so three saves of the same file lead to
        // one parse.
        var paths = new LinkedHashSet<Path>();
        Path p;
        while ((p = pendingChanges.poll()) != null) {
            paths.add(p);
        }

        if (paths.isEmpty()) {
            return;
        }

        try {
            // Re-parse the changed files through JavaParser.
            // Separate into two groups:
            // - Files already in the V3 store (modifications) — replaced in-place
            // - New files not yet in the store — passed as additions
            var replacements = new HashMap<String, SourceFile>();
            var additions = new ArrayList<SourceFile>();
            var deletedPaths = new HashSet<String>();
            // Classpath entries that no longer exist on disk are dropped before parsing.
            var classpath = compileClasspath.stream()
                    .filter(Files::exists)
                    .toList();

            for (Path path : paths) {
                // Normalized to the form kept in `coveredSourcePaths`; for example,
                // C:\repo\src\A.java becomes src/A.java.
                String sourcePath = repoRoot.relativize(path).toString().replace('\\', '/');

                // A missing file counts as a deletion only if the store holds it. A temporary file
                // that was created and removed is simply ignored.
                if (!Files.exists(path)) {
                    if (coveredSourcePaths.contains(sourcePath)) {
                        deletedPaths.add(sourcePath);
                        coveredSourcePaths.remove(sourcePath);
                    }
                    continue;
                }

                // Only .java files are re-parsed. Changes to other existing files are drained
                // without touching the store.
                boolean isJava = path.toString().endsWith(".java");
                boolean alreadyCovered = coveredSourcePaths.contains(sourcePath);

                if (isJava) {
                    try {
                        // A fresh parser is built for each file. On a parse failure, the covered
                        // set is left unchanged and the store keeps the previous version of that
                        // file.
                        List<SourceFile> parsed = JavaParser.fromJavaVersion()
                                .classpath(classpath)
                                .build()
                                .parse(List.of(path), repoRoot, new InMemoryExecutionContext())
                                .toList();

                        if (!parsed.isEmpty()) {
                            // Only the first parsed source file is kept for each path.
                            SourceFile sf = parsed.getFirst();
                            if (alreadyCovered) {
                                replacements.put(sourcePath, sf);
                            } else {
                                additions.add(sf);
                                coveredSourcePaths.add(sourcePath);
                            }
                        }
                    } catch (Exception e) {
                        // Log and skip — the store keeps the previous version of a modified file.
                        LstManagerUtils.appendLog(lstDir.resolve("build.log"),
                                "Failed to re-parse " + sourcePath + ": " + e.getMessage());
                    }
                }
            }

            // Replacements, additions and deletions go to the store in one writer call, and the
            // state listener is then told the store changed.
            lstWriter.update(storeDir, replacements, new ArrayList<>(additions), deletedPaths);
            fireStateChange();

            // Enrich trigram index with updated/added symbol names
            var updatedFiles = new ArrayList<SourceFile>(replacements.values());
            updatedFiles.addAll(additions);
            // Only files that were re-parsed are sent for enrichment; deletions are not passed to
            // the indexer.
            pushSymbolEnrichment(updatedFiles);
        } catch (Exception e) {
            // If the batch fails as a whole, the drained paths are not re-queued, and covered-set
            // changes made above remain.
            LstManagerUtils.appendLog(lstDir.resolve("build.log"), "Incremental update failed: " + e.getMessage());
        }
    }

    private void handleWatchEvent(io.methvin.watcher.DirectoryChangeEvent event) {
        // On overflow, events may have been lost, but nothing is queued for them here.
        if (event.eventType() == DirectoryChangeEvent.EventType.OVERFLOW) {
            return;
        }

        var path = event.path();
        if (shouldIgnoreChange(path)) {
            return;
        }

        // Queued in every state, so changes made during a build are not lost.
        pendingChanges.add(path);
        // Only schedule a flush if the store is ready. During BUILDING, new changes
        // are accumulated and drained once buildLst() finishes.
        if (isLstAvailable()) {
            scheduleFlush();
        }
    }

    /**
     * Called from the watcher thread and from executor tasks.
     */
    private void scheduleFlush() {
        var existing = pendingFlush;
        if (existing != null) {
            // `cancel(false)` does not interrupt a flush that is already running. The new flush
            // runs after it on the single thread.
            existing.cancel(false);
        }
        pendingFlush = executor.schedule(this::flushPendingUpdates, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    private boolean shouldIgnoreChange(Path path) {
        if (suppressedPaths.contains(path)) {
            return true;
        }

        var relative = repoRoot.relativize(path);
        var firstPart = relative.getName(0).toString();

        // Git metadata and the .moderne directory holding the LST store are never queued.
        if (firstPart.equals(".git") || firstPart.equals(".moderne")) {
            return true;
        }

        // Skip paths excluded by default and gitignored paths
        if (RepositoryDirectory.directoryExcludedByDefault(path) || repoDir.isGitIgnored(path)) {
            return true;
        }

        return false;
    }

    /**
     * Applies modified/added/deleted source files from a recipe result
     * directly to the V3 store, so the LST stays current without a full rebuild.
     */
    public void applyRecipeResults(Map<String, SourceFile> replacements,
                                   List<SourceFile> additions,
                                   Set<String> deletions) {
        // Without a store, nothing is written and no paths are suppressed, so the recipe's later
        // disk writes reach the watcher as normal changes.
        if (storeDir == null) {
            return;
        }
        for (String sourcePath : replacements.keySet()) {
            // Suppression is set up before the store is written, so watcher events for these files
            // are dropped rather than re-parsed over the recipe's result.
            suppressedPaths.add(repoRoot.resolve(sourcePath));
        }
        for (SourceFile sf : additions) {
            suppressedPaths.add(repoRoot.resolve(sf.getSourcePath().toString()));
        }
        for (String deletedPath : deletions) {
            suppressedPaths.add(repoRoot.resolve(deletedPath));
        }

        try {
            lstWriter.update(storeDir, replacements, new ArrayList<>(additions), deletions);
            // `coveredSourcePaths` changes only after a successful write. Replacements are assumed
            // to be covered already.
            coveredSourcePaths.removeAll(deletions);
            for (SourceFile sf : additions) {
                coveredSourcePaths.add(sf.getSourcePath().toString().replace('\\', '/'));
            }
            fireStateChange();

            var changedFiles = new ArrayList<SourceFile>(replacements.values());
            changedFiles.addAll(additions);
            pushSymbolEnrichment(changedFiles);
        } catch (Exception e) {
            // The failure is only logged; the suppression cleanup below still runs.
            LstManagerUtils.appendLog(lstDir.resolve("build.log"), "Failed to apply recipe results to V3: " + e.getMessage());
        } finally {
            // Delay clearing the suppressed paths so that the file watcher
            // events triggered by the recipe's disk writes are also suppressed.
            executor.schedule(() -> {
                // Runs on the executor 1500 ms later and removes exactly the paths added above. If
                // `close` shuts the executor down first, the cleanup does not run.
                for (String sp : replacements.keySet()) {
                    suppressedPaths.remove(repoRoot.resolve(sp));
                }
                for (SourceFile sf : additions) {
                    suppressedPaths.remove(repoRoot.resolve(sf.getSourcePath().toString()));
                }
                for (String dp : deletions) {
                    suppressedPaths.remove(repoRoot.resolve(dp));
                }
            }, 1500, TimeUnit.MILLISECONDS);
        }
    }

    private void fireStateChange() {
        // Read once into a local so a concurrent setter cannot swap the callback between the null
        // check and the call.
        var callback = onStateChange;
        if (callback != null) {
            try {
                callback.run();
            } catch (Exception e) {
                LstManagerUtils.appendLog(lstDir.resolve("build.log"), "State change listener failed: " + e.getMessage());
            }
        }
    }

    public @Nullable Path getStoreDir() {
        return storeDir;
    }

    public Set<String> getCoveredSourcePaths() {
        // A read-only live view, so it reflects later additions and removals.
        return Collections.unmodifiableSet(coveredSourcePaths);
    }

    public int getSourceFileCount() {
        // Counts covered paths, which includes files added to the store by recipe results or
        // flushes.
        return coveredSourcePaths.size();
    }

    public int getPendingChangeCount() {
        return pendingChanges.size();
    }

    /**
     * Persists parsing events to disk so they survive process restarts.
     */
    public void writeParsingEvents(List<CachedParsingEvent> events) {
        try {
            Files.createDirectories(lstDir);
            // Each event becomes a map with fixed key order. buildStep is omitted when it is null,
            // and `loadParsingEvents` then reads it back as null.
            var mapper = new ObjectMapper();
            var data = events.stream().map(e -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("filePath", e.filePath());
                m.put("sourceFileType", e.sourceFileType());
                m.put("durationMs", e.durationMs());
                if (e.buildStep() != null) m.put("buildStep", e.buildStep());
                return m;
            }).toList();
            var target = lstDir.resolve(PARSING_EVENTS_FILENAME);
            var tmp = lstDir.resolve(PARSING_EVENTS_FILENAME + ".tmp");
            // Written to the temporary file first, so the target is replaced only by a fully
            // written file.
            mapper.writeValue(tmp.toFile(), data);
            try {
                // The move is atomic where the file system allows it, with a plain replacing move
                // as fallback. Any failure in this method is swallowed.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads persisted parsing events from disk.
     */
    public List<CachedParsingEvent> loadParsingEvents() {
        var file = lstDir.resolve(PARSING_EVENTS_FILENAME);
        // A missing file means no events rather than an error.
        if (!Files.exists(file)) return List.of();
        try {
            var mapper = new ObjectMapper();
            var raw = mapper.readValue(file.toFile(), new TypeReference<List<Map<String, Object>>>() {});
            var result = new ArrayList<CachedParsingEvent>();
            for (var m : raw) {
                // Missing or mistyped fields default to "", 0 or null instead of failing the whole
                // load. Any read or parse error returns an empty list.
                result.add(new CachedParsingEvent(
                        m.get("filePath") instanceof String s ? s : "",
                        m.get("sourceFileType") instanceof String s ? s : "",
                        m.get("durationMs") instanceof Number n ? n.longValue() : 0,
                        m.get("buildStep") instanceof String s ? s : null));
            }
            return result;
        } catch (Exception e) {
            return List.of();
        }
    }

    public record CachedParsingEvent(String filePath, String sourceFileType, long durationMs, @Nullable String buildStep) {
    }

    public Lock getV3ReadLock() {
        // The lock comes from the shared writer, so readers of the store can coordinate with its
        // updates.
        return lstWriter.getReadLock();
    }

    public State getState() {
        return state;
    }

    public LstBuildStatus getBuildStatus() {
        return buildStatus;
    }

    public void close() {
        // Set first, so executor tasks that still run see it and stop early.
        shuttingDown = true;
        if (directoryWatcher != null) {
            try {
                directoryWatcher.close();
            } catch (IOException ignored) {
            }
        }
        // Interrupts the running task and drops queued ones, including any pending flush and the
        // suppression cleanup.
        executor.shutdownNow();
    }

    /**
     * Pushes symbol documents for the given source files to the trigram indexer.
     */
    private void pushSymbolEnrichment(Iterable<SourceFile> sourceFiles) {
        var indexer = trigramIndexer;
        if (indexer == null) {
            return;
        }
        // Files that fail to convert are skipped. The indexer is still called when the list is
        // empty.
        List<Document> documents = new ArrayList<>();
        for (SourceFile sf : sourceFiles) {
            try {
                documents.add(SearchIndexing.toDocument(sf));
            } catch (Exception ignored) {
            }
        }
        indexer.enrichWithSymbols(documents);
    }

    /**
     * Reads all source files from the V3 store and pushes symbol enrichment to the trigram indexer.
     */
    private void pushSymbolEnrichmentFromStore(Path v3StoreDir) {
        var indexer = trigramIndexer;
        if (indexer == null) {
            return;
        }
        try {
            var v3Reader = new V3Reader();
            List<Document> documents = new ArrayList<>();
            // Reads every source file in the store, so each call costs a full pass over it.
            for (SourceFile sf : (Iterable<SourceFile>) v3Reader.iterate(v3StoreDir)) {
                try {
                    documents.add(SearchIndexing.toDocument(sf));
                } catch (Exception ignored) {
                }
            }
            indexer.enrichWithSymbols(documents);
        } catch (IOException e) {
            LstManagerUtils.appendLog(lstDir.resolve("build.log"), "Symbol enrichment from V3 store failed: " + e.getMessage());
        }
    }

    /**
     * The source files of the LSTs a build step wrote under its directory.
     */
    private static List<SourceFile> readLsts(Path stepDir) throws Exception {
        TreeSerializer serializer = TreeSerializer.builder().build();
        List<SourceFile> sourceFiles = new ArrayList<>();
        try (Stream<Path> files = Files.walk(stepDir)) {
            // Sorted so files are read in a stable path order. One .lst file may yield several
            // source files.
            for (Path lst : files.filter(f -> f.toString().endsWith(".lst")).sorted().toList()) {
                try (InputStream in = Files.newInputStream(lst)) {
                    sourceFiles.addAll(serializer.read(in));
                }
            }
        }
        return sourceFiles;
    }

    /**
     * Restores build metadata (step counts, classpath, timings) from the cached manifest.
     */
    @SuppressWarnings("unchecked")
    private void restoreCachedManifest() {
        // Only the keys written by `buildCacheManifest` are read, and each value is type-checked.
        // A value of the wrong type leaves that part of the status untouched.
        var manifest = cache.loadManifest();
        if (manifest == null) return;

        Object bsc = manifest.get("buildStepCounts");
        if (bsc instanceof Map<?, ?> counts) {
            var target = buildStatus.getSourceFilesByBuildStepMutable();
            target.clear();
            for (var entry : ((Map<?, ?>) counts).entrySet()) {
                if (entry.getKey() instanceof String k && entry.getValue() instanceof Number v) {
                    target.put(k, v.intValue());
                }
            }
        }

        Object cp = manifest.get("compileClasspath");
        if (cp instanceof List<?> paths) {
            // Replaces the classpath instead of merging it, and non-string entries are dropped.
            compileClasspath = paths.stream()
                    .filter(String.class::isInstance)
                    .map(s -> Path.of((String) s))
                    .toList();
        }

        Object elapsed = manifest.get("buildElapsedMs");
        if (elapsed instanceof Number n) {
            buildStatus.setCachedBuildElapsedMs(n.longValue());
        }

        Object pt = manifest.get("projectTimings");
        if (pt instanceof List<?> rows) {
            var timings = buildStatus.getProjectTimingsMutable();
            timings.clear();
            for (Object row : rows) {
                if (!(row instanceof Map<?, ?> m)) continue;
                String project = m.get("project") instanceof String s ? s : "";
                int files = m.get("files") instanceof Number n ? n.intValue() : 0;
                long parseMs = m.get("parseMs") instanceof Number n ? n.longValue() : 0;
                // Rows are keyed by project, so a repeated project name overwrites the earlier
                // row.
                timings.put(project, new LstBuildStatus.ProjectTiming(
                        project, project, 0, 0, parseMs, files));
                // totalProjects never drops below the number of distinct projects restored.
                // completedProjects equals that number after each row.
                buildStatus.setTotalProjects(Math.max(buildStatus.getTotalProjects(), timings.size()));
                buildStatus.setCompletedProjects(timings.size());
            }
        }
    }

    /**
     * Writes updated cache metadata to disk after the V3 store has been modified.
     */
    private void writeCacheMetadata() {
        var manifest = buildCacheManifest();
        cache.writeManifest(manifest);
    }

    private Map<String, Object> buildCacheManifest() {
        var manifest = new LinkedHashMap<String, Object>();
        // Keys here match those read by `restoreCachedManifest`, so the manifest survives a round
        // trip.
        manifest.put("formatVersion", 3);

        // The tree hash is omitted when rev-parse returns null.
        String treeHash = cache.gitRevParse("HEAD^{tree}");
        if (treeHash != null) {
            manifest.put("treeHash", treeHash);
        }

        var stepCounts = buildStatus.getSourceFilesByBuildStep();
        if (!stepCounts.isEmpty()) {
            manifest.put("buildStepCounts", new LinkedHashMap<>(stepCounts));
        }
        if (!compileClasspath.isEmpty()) {
            manifest.put("compileClasspath", compileClasspath.stream().map(Path::toString).toList());
        }

        long startedAt = buildStatus.getBuildStartedAt();
        long cachedElapsed = buildStatus.getCachedBuildElapsedMs();
        // If a build started in this process, elapsed is the time since then; for example, a build
        // started 12 000 ms ago gives 12000. Otherwise the value restored from the cached manifest
        // is carried forward, and 0 is omitted.
        long elapsed = startedAt > 0 ? System.currentTimeMillis() - startedAt : cachedElapsed;
        if (elapsed > 0) {
            manifest.put("buildElapsedMs", elapsed);
        }

        var timings = buildStatus.getProjectTimings();
        if (!timings.isEmpty()) {
            var rows = new ArrayList<Map<String, Object>>();
            for (var t : timings.values()) {
                var row = new LinkedHashMap<String, Object>();
                row.put("project", t.projectPath());
                row.put("files", t.sourceFileCount());
                // Parse time is stored as finish minus start for each project.
                row.put("parseMs", t.parseFinishedAt() - t.parseStartedAt());
                rows.add(row);
            }
            manifest.put("projectTimings", rows);
        }

        return manifest;
    }
}
