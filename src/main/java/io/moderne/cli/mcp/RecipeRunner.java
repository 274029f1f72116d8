/*
 * Runs a rewrite recipe against the LST store held by the tool context and turns the outcome into
 * an MCP tool result. The public run overloads either look up and prepare a recipe by name from
 * the marketplace or take a prepared Recipe. Both check that the LST is available, then hand off
 * to runPreparedRecipe. That path validates the recipe and runs it over a source set under the
 * store's V3 read lock. It then pages through the changeset twice, once to classify results and
 * update the LST store and once to write files under the repo root, then writes data tables into a
 * per-run directory. When the request carries a progressToken, progress flows through an inner
 * progress bar into MCP progress notifications.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.cli.commands.run.CliModerneLargeSourceSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Changeset;
import org.dorlerio.DataTable;
import org.dorlerio.DataTableStore;
import org.dorlerio.ExecutionContext;
import org.dorlerio.HttpSenderExecutionContextView;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.PrintOutputCapture;
import org.dorlerio.Recipe;
import org.dorlerio.RecipeRun;
import org.dorlerio.RecipeScheduler;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.Validated;
import org.dorlerio.binary.Binary;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.ipc.http.HttpUrlConnectionSender;
import org.dorlerio.java.marker.JavaVersion;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.remote.Remote;

/**
 * Holds one tool context and an optional server exchange. progressToken is a mutable field that
 * each run call with request meta overwrites, so later notifications use the token from the latest
 * call that supplied one.
 */
public class RecipeRunner {

    /**
     * Per-run directories last modified longer ago than this are removed at the start of each run:
     * one modified 61 minutes ago is swept, one modified 59 minutes ago is kept.
     */
    private static final java.time.Duration RUN_MAX_AGE = java.time.Duration.ofHours(1);

    private final McpToolContext ctx;
    private final @Nullable McpSyncServerExchange exchange;
    /**
     * Read from the request meta map under progressToken; while it is null, progress() sends
     * nothing.
     */
    private @Nullable Object progressToken;

    public RecipeRunner(McpToolContext ctx, @Nullable McpSyncServerExchange exchange) {
        this.ctx = ctx;
        this.exchange = exchange;
    }

    /**
     * Sends one MCP progress notification, where total may be null. Any exception from the
     * exchange is swallowed, so a failing client connection cannot abort the recipe run.
     */
    private void progress(double progress, @Nullable Double total, String message) {
        if (exchange == null || progressToken == null) return;
        try {
            exchange.progressNotification(new McpSchema.ProgressNotification(
                    progressToken, progress, total, message, null));
        } catch (Exception ignored) {
            // Progress notification is best-effort — don't fail the tool call
        }
    }

    /**
     * Adapts the recipe-run progress bar interface to MCP notifications. step and setExtraMessage
     * only update volatile fields and set dirty. A background daemon thread checks dirty every
     * 200ms and sends at most one notification per tick, so a burst of thousands of steps
     * collapses into about five notifications per second. close or finish must be called to stop
     * that thread.
     */
    private class McpProgressBar implements org.dorlerio.polyglot.ProgressBar {
        /**
         * Fixed denominator sent with every notification.
         */
        private final double total;
        private final java.util.concurrent.ScheduledExecutorService executor;
        private final java.util.concurrent.ScheduledFuture<?> poller;
        private volatile int current;
        private volatile @Nullable String extraMessage;
        /**
         * Set by each update and cleared by the poller just before it sends.
         */
        private volatile boolean dirty;

        McpProgressBar(double total) {
            this.total = total;
            // A daemon thread, so a bar that is never closed cannot keep the JVM alive.
            this.executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "mcp-progress");
                t.setDaemon(true);
                return t;
            });
            // Fixed-rate check that starts after 200ms; a tick that finds nothing changed since
            // the last send does nothing.
            this.poller = executor.scheduleAtFixedRate(() -> {
                if (dirty) {
                    dirty = false;
                    sendProgress();
                }
            }, 200, 200, java.util.concurrent.TimeUnit.MILLISECONDS);
        }

        @Override
        public org.dorlerio.polyglot.ProgressBar setMax(int max) {
            return this;
        }

        @Override
        public void step() {
            current++;
            dirty = true;
        }

        @Override
        public org.dorlerio.polyglot.ProgressBar setExtraMessage(String msg) {
            this.extraMessage = msg;
            dirty = true;
            return this;
        }

        @Override
        public void intermediateResult(@Nullable String message) {
            // no-op
        }

        /**
         * Cancels the poller and shuts down the executor, then sends the current count and message
         * one last time.
         */
        public void finish(String infoMessage) {
            poller.cancel(false);
            executor.shutdown();
            sendProgress();
        }

        @Override
        public void close() {
            // Stops polling without a final notification. runPreparedRecipe calls it in a finally
            // block, so it also runs after finish; by then cancel and shutdown have no further
            // effect.
            poller.cancel(false);
            executor.shutdown();
        }

    /**
     * Advance {@code stepCount} steps and emit an immediate progress notification
     * with the given stage message, instead of waiting for the 200ms poller.
     */
    void advanceStage(int stepCount, String stageMessage) {
        // Adds a whole stage's budget at once. With execEstimate 100, validation adds 50 and the
        // body stage another 50; collecting adds 0 and only changes the message.
        this.current += stepCount;
        this.extraMessage = stageMessage;
        // Cleared before sending, so the next poller tick does not resend the same state.
        this.dirty = false;
        sendProgress();
    }

        private void sendProgress() {
            // current and total go out as the progress pair; a null extra message is sent as an
            // empty string.
            RecipeRunner.this.progress(current, total,
                    extraMessage != null ? extraMessage : "");
        }
    }

    public McpSchema.CallToolResult run(String recipeName, Map<String, Object> options,
                                         @Nullable List<String> filePaths) {
        // Passes no request, so no token is read and any token left by an earlier call stays in
        // place.
        return run(recipeName, options, filePaths, null);
    }

    public McpSchema.CallToolResult run(String recipeName, Map<String, Object> options,
                                         @Nullable List<String> filePaths,
                                         McpSchema.@Nullable CallToolRequest request) {
        // Only a request with a meta map can supply a token. A missing key makes Map.get return
        // null, which turns progress off for this run.
        if (request != null && request.meta() != null) {
            progressToken = request.meta().get("progressToken");
        }

        LstManager lstManager = ctx.getLstManager();
        // Both a ready LST and a store directory are needed, because runPreparedRecipe builds the
        // source set from the store directory.
        if (!lstManager.isLstAvailable() || lstManager.getStoreDir() == null) {
            return ctx.error("LST is not ready. Current state: " + lstManager.getState());
        }

        try {
            long t0 = System.nanoTime();
            RecipeMarketplace marketplace = ctx.getMarketplace();
            // An unknown name yields a not-found tool result instead of an exception.
            RecipeListing listing = marketplace.findRecipe(recipeName);
            if (listing == null) {
                return LearnRecipeTool.recipeNotFound(recipeName, ctx);
            }
            var resolvers = ctx.getResolvers();
            long t1 = System.nanoTime();
            // Timings go to stderr in whole milliseconds: a nanoTime difference of 12,500,000
            // prints 12ms.
            System.err.printf("[RecipeRunner] resolve: %dms%n", (t1 - t0) / 1_000_000);
            // Applies the caller's option map through the resolvers to produce the runnable
            // Recipe. A failure here lands in the catch below and becomes an error result.
            Recipe recipe = listing.prepare(resolvers, options);
            long t2 = System.nanoTime();
            System.err.printf("[RecipeRunner] prepare: %dms%n", (t2 - t1) / 1_000_000);
            System.err.printf("[RecipeRunner] bundle: %s:%s%n",
                    listing.getBundle().getPackageName(),
                    listing.getBundle().getVersion());
            System.err.println("[RecipeRunner] recipe tree:");
            // Logs the prepared recipe and its nested sub-recipes, one indent level per depth.
            logRecipeTree(recipe, 1);

            return runPreparedRecipe(recipe, recipeName, filePaths);
        } catch (Exception e) {
            // runPreparedRecipe rethrows its failures unwrapped, so IOExceptions and runtime
            // exceptions from the run become an error result carrying their message here. Errors
            // are not Exceptions and propagate past this catch.
            return ctx.error("Failed to run recipe '" + recipeName + "': " + e.getMessage());
        }
    }

    /**
     * Runs an already built Recipe. Its display name stands in for the recipe name in logs, error
     * messages and the response's recipe field.
     */
    public McpSchema.CallToolResult run(Recipe recipe,
                                         @Nullable List<String> filePaths,
                                         McpSchema.@Nullable CallToolRequest request) {
        if (request != null && request.meta() != null) {
            progressToken = request.meta().get("progressToken");
        }

        LstManager lstManager = ctx.getLstManager();
        if (!lstManager.isLstAvailable() || lstManager.getStoreDir() == null) {
            return ctx.error("LST is not ready. Current state: " + lstManager.getState());
        }

        try {
            System.err.println("[RecipeRunner] recipe tree:");
            logRecipeTree(recipe, 1);
            return runPreparedRecipe(recipe, recipe.getDisplayName(), filePaths);
        } catch (Exception e) {
            return ctx.error("Failed to run recipe '" + recipe.getDisplayName() + "': " + e.getMessage());
        }
    }

    /**
     * Shared execution path: validate, run via {@link RecipeScheduler}, and write results.
     */
    private McpSchema.CallToolResult runPreparedRecipe(Recipe recipe, String recipeName,
                                                        @Nullable List<String> filePaths) {
        // Every Throwable is rethrown unwrapped through sneakyThrow, so checked IOExceptions from
        // the file writes need no throws clause. The public callers catch them as Exception.
        try {
            LstManager lstManager = ctx.getLstManager();

            // Per-run scratch directories live under .moderne/mcp/run.
            Path mcpRunDir = ctx.getRepoRoot().resolve(".moderne").resolve("mcp").resolve("run");

            // Sweep per-run dirs older than RUN_MAX_AGE
            sweepOldRuns(mcpRunDir, RUN_MAX_AGE);

            // Each run gets its own directory; the source set and data tables use it.
            String runId = io.moderne.cli.IdGenerator.randomId();
            // The random id names the directory and is returned as runId when data tables are
            // written.
            Path runDir = mcpRunDir.resolve(runId);
            // createDirectories also creates .moderne/mcp/run itself on the first run.
            Files.createDirectories(runDir);

            // Stage budgets scale with the source file count (at least 3 steps).
            int sourceFileCount = lstManager.getSourceFileCount();
            // Budget example: 1900 files give 1900/19 = 100 and split into prep 50 and body 50. 40
            // files give 40/19 = 2, raised to 3, split 1 and 2. An empty store also uses 3.
            int execEstimate = sourceFileCount > 0 ? Math.max(3, sourceFileCount / 19) : 3;
            int prepEstimate = execEstimate / 2;
            int bodyEstimate = execEstimate - prepEstimate;
            // The bar total is the file count plus the stage budget: 1900 files give 1900 + 100 =
            // 2000, of which the 100 are consumed by the advanceStage calls.
            McpProgressBar progressBar = new McpProgressBar(sourceFileCount + execEstimate);
            try {
            long t2 = System.nanoTime();

            // Synchronized so the error callback can append from any thread. Each error's message
            // is returned under errors in the response instead of failing the run.
            List<String> messages = java.util.Collections.synchronizedList(new ArrayList<>());
            InMemoryExecutionContext executionContext = new InMemoryExecutionContext(e -> messages.add(e.getMessage()));
            // Registers a URL-connection sender for large-file HTTP transfers on this execution
            // context, which is later also passed to writeBytes.
            HttpSenderExecutionContextView.view(executionContext)
                    .setLargeFileHttpSender(new HttpUrlConnectionSender());

            // --- Validation stage: failures are logged, the run goes on.
            progressBar.advanceStage(prepEstimate, "Validating recipe...");
            List<Validated<Object>> validations = new ArrayList<>();
            // validateAll fills the list; each Validated may carry several failures, which the
            // stream below flattens into one list.
            recipe.validateAll(executionContext, validations);
            List<Validated.Invalid<Object>> validationErrors = validations.stream()
                    .map(Validated::failures)
                    .flatMap(List::stream)
                    .toList();
            // Validation failures are only logged; the run continues even with invalid options.
            if (validationErrors.isEmpty()) {
                System.err.printf("[RecipeRunner] validation: OK (%d sub-recipes validated)%n", validations.size());
            } else {
                System.err.printf("[RecipeRunner] validation: %d failures%n", validationErrors.size());
                for (Validated.Invalid<Object> invalid : validationErrors) {
                    System.err.printf("[RecipeRunner]   INVALID %s: %s%n", invalid.getProperty(), invalid.getMessage());
                }
            }

            // --- Body stage — runs the recipe against the source set.
            progressBar.advanceStage(bodyEstimate,
                    "Running recipe on " + sourceFileCount + " source files...");

            // Hold the V3 read lock while building the source set and running the recipe.
            Path storeDir = lstManager.getStoreDir();
            java.util.concurrent.locks.Lock readLock = lstManager.getV3ReadLock();
            // Locked before the try, so the finally unlocks only a lock that was actually taken.
            // The lock covers building the source set and scheduleRun; the changeset is read after
            // it is released.
            readLock.lock();
            RecipeRun recipeRun;
            try {
                // A LinkedHashSet drops duplicate paths while keeping the caller's order; null
                // passes no path filter to the source set.
                LinkedHashSet<String> filePathSet = filePaths != null
                        ? new LinkedHashSet<>(filePaths) : null;

                CliModerneLargeSourceSet sourceSet = CliModerneLargeSourceSet.of(storeDir, runDir)
                        .progressBar(progressBar)
                        .filePaths(filePathSet)
                        .sourceFileCount(sourceFileCount)
                        .build();
                long t3 = System.nanoTime();
                System.err.printf("[RecipeRunner] create LSS: %dms%n", (t3 - t2) / 1_000_000);

                // The returned RecipeRun supplies both the changeset and the data table store used
                // below.
                recipeRun = new RecipeScheduler().scheduleRun(recipe, sourceSet, executionContext, 3, 1);
            } finally {
                readLock.unlock();
            }

            long t4 = System.nanoTime();
            // Zero steps: only the message changes, and the notification goes out at once.
            progressBar.advanceStage(0, "Collecting results...");
            Changeset changeset = recipeRun.getChangeset();
            int totalChanges = changeset.size();
            long t5 = System.nanoTime();
            System.err.printf("[RecipeRunner] getChangeset+size: %dms (totalChanges=%d)%n",
                    (t5 - t4) / 1_000_000, totalChanges);

            // Classify each change as a real file change or search-only marker change
            List<Map<String, Object>> changes = new ArrayList<>();
            List<Map<String, Object>> searchMatches = new ArrayList<>();
            // Set once any result is search-only. From then on the response reports searchResults
            // and matchCount instead of filesChanged and changeCount.
            boolean isSearchOnly = false;

            // Collect changed source files for incremental LST update after the recipe.
            Map<String, org.dorlerio.SourceFile> updatedFiles = new LinkedHashMap<>();
            // Together with updatedFiles, which is keyed by the after path so a later result for
            // the same path replaces an earlier one, these collect the incremental LST update.
            List<org.dorlerio.SourceFile> addedFiles = new ArrayList<>();
            Set<String> deletedFilePaths = new LinkedHashSet<>();

            // Diagnostic histograms of JavaVersion markers and of the sub-recipes that
            // made changes. TreeMap keeps the log output sorted.
            Map<String, Integer> javaVersionCounts = new TreeMap<>();
            // Counts changed files without a JavaVersion marker, which the TreeMap above cannot
            // hold as a key.
            int noJavaVersionCount = 0;
            Map<String, Integer> recipeCounts = new TreeMap<>();

            // Changes are read in pages of 100: 250 changes give pages at offsets 0, 100 and 200,
            // the last holding 50.
            final int PAGE_SIZE = 100;
            for (int pageOffset = 0; pageOffset < totalChanges; pageOffset += PAGE_SIZE) {
                List<Result> page = changeset.getPage(pageOffset, PAGE_SIZE);
                for (Result result : page) {
                    SourceFile before = result.getBefore();
                    SourceFile after = result.getAfter();
                    // A result with neither side names no file and is skipped in both loops.
                    if (before == null && after == null) {
                        continue;
                    }
                    // Paths are normalized to forward slashes so map keys and response entries
                    // match across platforms. The after path is used unless the file was deleted.
                    String relativePath = (after != null ? after : before).getSourcePath().toString().replace('\\', '/');

                    // --- Diagnostic aggregations (all changes) ---
                    SourceFile sideForMarkers = before != null ? before : after;
                    // Markers are read from the before side when there is one, so a modified file
                    // reports its original markers and an added file its new ones.
                    Optional<JavaVersion> jv = sideForMarkers.getMarkers().findFirst(JavaVersion.class);
                    if (jv.isPresent()) {
                        String key = "source=" + jv.get().getSourceCompatibility()
                                + " target=" + jv.get().getTargetCompatibility();
                        javaVersionCounts.merge(key, 1, Integer::sum);
                    } else {
                        noJavaVersionCount++;
                    }
                    for (RecipeDescriptor descriptor : result.getRecipeDescriptorsThatMadeChanges()) {
                        recipeCounts.merge(descriptor.getName(), 1, Integer::sum);
                    }

                    // Remote/Binary outputs are written as bytes rather than printed.
                    boolean hasBlobOutput = after instanceof Remote || after instanceof Binary;

                    // A text file whose sanitized print is unchanged only gained markers:
                    // report it as a search result.
                    if (!hasBlobOutput && before != null && after != null
                            && printSanitized(before).equals(printSanitized(after))) {
                        // Reached only for text files whose sanitized prints match, meaning only
                        // markers changed. Remote and Binary outputs always count as real changes,
                        // since their bytes are not compared.
                        isSearchOnly = true;
                        Map<String, Object> match = new LinkedHashMap<>();
                        match.put("file", relativePath);
                        collectSearchMarkers(after, match);
                        searchMatches.add(match);
                    } else {
                        // Real change: add/delete/modify.
                        Map<String, Object> change = new LinkedHashMap<>();
                        // A null before means the recipe created the file; a null after means it
                        // deleted it.
                        if (before == null) {
                            change.put("type", "ADD");
                        } else if (after == null) {
                            change.put("type", "DELETE");
                        } else {
                            change.put("type", "MODIFY");
                        }
                        change.put("file", relativePath);
                        changes.add(change);

                        // Collect full modified file for incremental LST update. Blob
                        // (Remote/Binary) outputs are left out; the write phase writes
                        // their bytes directly via writeBytes.
                        if (after != null && before != null) {
                            // A differing source path is a move. The old path is queued for
                            // deletion so the LST drops it, while the new content is stored under
                            // the new path.
                            String beforePath = before.getSourcePath().toString().replace('\\', '/');
                            if (!beforePath.equals(relativePath)) {
                                deletedFilePaths.add(beforePath);
                            }
                            if (!hasBlobOutput) {
                                // Only text outputs are stored; a blob modification still records
                                // its move deletion above.
                                updatedFiles.put(relativePath, after);
                            }
                        } else if (after == null) {
                            deletedFilePaths.add(relativePath);
                        } else {
                            // Added blobs get no LST entry; only their bytes are written in the
                            // second loop.
                            if (!hasBlobOutput) {
                                addedFiles.add(after);
                            }
                        }
                    }
                }
            }
            long t6 = System.nanoTime();
            System.err.printf("[RecipeRunner] result loop: %dms (search=%d, changes=%d)%n",
                    (t6 - t5) / 1_000_000, searchMatches.size(), changes.size());

            // Diagnostic: log the aggregated JavaVersion histogram and sub-recipe contribution.
            if (!javaVersionCounts.isEmpty() || noJavaVersionCount > 0) {
                // totalChanges also counts results skipped for having no side, so this header can
                // exceed the sum of the listed counts.
                System.err.printf("[RecipeRunner] JavaVersion markers on %d changed files:%n", totalChanges);
                javaVersionCounts.forEach((key, count) ->
                        System.err.printf("[RecipeRunner]   %4d files: %s%n", count, key));
                if (noJavaVersionCount > 0) {
                    System.err.printf("[RecipeRunner]   %4d files: (no JavaVersion marker)%n", noJavaVersionCount);
                }
            }
            if (!recipeCounts.isEmpty()) {
                System.err.println("[RecipeRunner] changes by sub-recipe:");
                // Sorted by count, highest first. Ties keep the TreeMap's alphabetical order,
                // because sorting an ordered stream is stable.
                recipeCounts.entrySet().stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                        .forEach(entry -> System.err.printf("[RecipeRunner]   %4d  %s%n",
                                entry.getValue(), entry.getKey()));
            }

            // Apply the recipe changes to the LST store.
            if (!updatedFiles.isEmpty() || !addedFiles.isEmpty() || !deletedFilePaths.isEmpty()) {
                // The store is updated before any disk write and is left untouched when all three
                // collections are empty.
                lstManager.applyRecipeResults(updatedFiles, addedFiles, deletedFilePaths);
            }

            // Write every real change to disk, paging the changeset as above.
            for (int pageOffset = 0; pageOffset < totalChanges; pageOffset += PAGE_SIZE) {
                // The second pass repeats the classification test, so exactly the results counted
                // as changes are written.
                List<Result> page = changeset.getPage(pageOffset, PAGE_SIZE);
                for (Result result : page) {
                    SourceFile before = result.getBefore();
                    SourceFile after = result.getAfter();
                    if (before == null && after == null) {
                        continue;
                    }
                    boolean blobOut = after instanceof Remote || after instanceof Binary;
                    String relativePath = (after != null ? after : before).getSourcePath().toString().replace('\\', '/');

                    // Skip search-only marker changes (same predicate as the
                    // classification loop above).
                    if (!blobOut && before != null && after != null
                            && printSanitized(before).equals(printSanitized(after))) {
                        // Search-only results leave the working tree untouched.
                        continue;
                    }

                    if (after != null && before != null) {
                        String beforePath = before.getSourcePath().toString().replace('\\', '/');
                        if (!beforePath.equals(relativePath)) {
                            // For a move, the old file is removed before the new one is written;
                            // deleteIfExists tolerates an old path that is already gone.
                            Files.deleteIfExists(ctx.getRepoRoot().resolve(beforePath));
                        }
                        // Every target resolves against the repo root.
                        Path target = ctx.getRepoRoot().resolve(relativePath);
                        // Parent directories are created so new paths under fresh folders can be
                        // written.
                        Files.createDirectories(target.getParent());
                        if (blobOut) {
                            writeBytes(after, target, executionContext);
                        } else {
                            // Text output is the full print of the after tree, written as UTF-8
                            // and replacing any existing content.
                            Files.writeString(target, after.printAll(), StandardCharsets.UTF_8);
                        }
                    } else if (after == null) {
                        Path target = ctx.getRepoRoot().resolve(relativePath);
                        Files.deleteIfExists(target);
                    } else {
                        Path target = ctx.getRepoRoot().resolve(relativePath);
                        Files.createDirectories(target.getParent());
                        if (blobOut) {
                            writeBytes(after, target, executionContext);
                        } else {
                            Files.writeString(target, after.printAll(), StandardCharsets.UTF_8);
                        }
                    }
                }
            }

            // Data tables are written under runDir.
            List<Map<String, Object>> dataTableSummaries = writeDataTables(recipeRun, runDir);

            // Results are written; send the final progress notification.
            progressBar.finish("Done.");

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("recipe", recipeName);
            // Response example: a search recipe with two matching files yields recipe,
            // searchResults with two entries and matchCount 2.
            if (isSearchOnly) {
                result.put("searchResults", searchMatches);
                result.put("matchCount", searchMatches.size());
            } else {
                result.put("filesChanged", changes);
                result.put("changeCount", changes.size());
            }
            if (!dataTableSummaries.isEmpty()) {
                // runId appears only when at least one table file was written, letting a client
                // find its CSV files under the run directory's datatables folder. Those files are
                // swept once the directory ages past RUN_MAX_AGE.
                result.put("runId", runId);
                result.put("dataTables", dataTableSummaries);
            }
            if (!messages.isEmpty()) {
                // Errors reported to the execution context during the run are returned here, not
                // raised.
                result.put("errors", messages);
            }

            return ctx.toJson(result);
            } finally {
                // Runs on success and failure alike, so the poller thread stops even when a write
                // throws. On success, finish has already sent the final state.
                progressBar.close();
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged for the public run methods to catch.
            throw sneakyThrow(t);
        }
    }

    /**
     * Log the recipe tree, indenting each level of sub-recipes.
     */
    private static void logRecipeTree(org.dorlerio.Recipe recipe, int indent) {
        // indent 1 gives two spaces, and each child level adds two more.
        String pad = "  ".repeat(indent);
        System.err.printf("[RecipeRunner] %s%s%n", pad, recipe.getName());
        for (org.dorlerio.Recipe child : recipe.getRecipeList()) {
            logRecipeTree(child, indent + 1);
        }
    }

    /**
     * Write collected data tables to CSV.gz files under
     * {@code <ioDir>/datatables/}, one per table that has rows and {@code @Column}
     * fields. Returns summary info for the response.
     */
    private List<Map<String, Object>> writeDataTables(RecipeRun recipeRun, Path ioDir) {
        try {
            DataTableStore store = recipeRun.getDataTableStore();
            Collection<DataTable<?>> tables = store.getDataTables();
            // An empty store returns an empty list, and the caller then omits runId and
            // dataTables.
            if (tables.isEmpty()) return List.of();

            java.nio.file.Path dataTablesDir = ioDir.resolve("datatables");
            Files.createDirectories(dataTablesDir);

            List<Map<String, Object>> summaries = new ArrayList<>();
            for (DataTable<?> table : tables) {
                // Rows are loaded by name and group; a table with no rows produces no file and no
                // summary.
                List<?> rows = store.getRows(table.getName(), table.getGroup()).toList();
                if (rows.isEmpty()) continue;

                String tableName = table.getName();
                // The file name is the table name with a .csv.gz suffix.
                java.nio.file.Path csvPath = dataTablesDir.resolve(tableName + ".csv.gz");

                // Collect @Column fields once from the first row's class
                List<java.lang.reflect.Field> cachedFields = new ArrayList<>();
                List<String> headers = new ArrayList<>();
                // Walks from the first row's class up to, but not including, Object, so columns
                // declared in a subclass come before inherited ones. Every row is then read
                // through these same fields.
                for (Class<?> clazz = rows.get(0).getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
                    for (java.lang.reflect.Field f : clazz.getDeclaredFields()) {
                        if (f.getAnnotationsByType(org.dorlerio.Column.class).length > 0) {
                            // setAccessible lets private column fields be read.
                            f.setAccessible(true);
                            cachedFields.add(f);
                            headers.add(f.getName());
                        }
                    }
                }
                int fieldCount = cachedFields.size();
                // A table whose row class has no Column fields is skipped without a file or
                // summary.
                if (fieldCount == 0) continue;

                com.univocity.parsers.csv.CsvWriterSettings settings = new com.univocity.parsers.csv.CsvWriterSettings();
                settings.setHeaderWritingEnabled(true);

                // The CSV writer wraps the GZIP stream, which wraps the file stream.
                // try-with-resources closes both streams after csvWriter.close() has flushed the
                // rows.
                try (FileOutputStream fos = new FileOutputStream(csvPath.toFile());
                     GZIPOutputStream gos = new GZIPOutputStream(fos)) {
                    com.univocity.parsers.csv.CsvWriter csvWriter = new com.univocity.parsers.csv.CsvWriter(gos, settings);
                    csvWriter.writeHeaders(headers.toArray(new String[0]));

                    // One array is reused for every row; each row overwrites all fieldCount slots
                    // before writeRow.
                    String[] values = new String[fieldCount];
                    for (Object row : rows) {
                        for (int i = 0; i < fieldCount; i++) {
                            try {
                                Object value = cachedFields.get(i).get(row);
                                // A null field becomes an empty cell; other values use toString.
                                values[i] = value != null ? value.toString() : "";
                            } catch (IllegalAccessException e) {
                                values[i] = "";
                            }
                        }
                        csvWriter.writeRow((Object[]) values);
                    }
                    csvWriter.close();
                }

                Map<String, Object> summary = new LinkedHashMap<>();
                summary.put("name", tableName);
                // rowCount is the number of rows loaded for the table, each written as one CSV
                // line.
                summary.put("rowCount", rows.size());
                summaries.add(summary);
            }

            return summaries;
        } catch (Throwable t) {
            // Rethrows unwrapped into runPreparedRecipe, which passes it on to the public run
            // method's catch.
            throw sneakyThrow(t);
        }
    }

    /**
     * Delete the per-run subdirectories of {@code mcpRunDir} last modified more than
     * {@code maxAge} ago. Best-effort: I/O errors are ignored.
     *
     * @param mcpRunDir the {@code .moderne/mcp/run} parent directory
     * @param maxAge    minimum age of a per-run subdir to be deletable
     */
    static void sweepOldRuns(java.nio.file.Path mcpRunDir, java.time.Duration maxAge) {
        // A missing run directory, as before the first run, means there is nothing to sweep.
        if (!Files.isDirectory(mcpRunDir)) return;
        try {
            java.time.Instant now = java.time.Instant.now();
            // Example: a maxAge of one hour puts the cutoff 60 minutes before now, so a directory
            // modified 61 minutes ago is deleted.
            java.time.Instant cutoff = now.minus(maxAge);
            try (java.util.stream.Stream<java.nio.file.Path> stream = Files.list(mcpRunDir)) {
                // Only subdirectories are considered; plain files in the run directory are left
                // alone.
                stream
                    .filter(Files::isDirectory)
                    .forEach(entry -> {
                        try {
                            // Age comes from the directory's own last-modified time, not from the
                            // files inside it.
                            java.time.Instant mtime = Files.getLastModifiedTime(entry).toInstant();
                            if (mtime.isBefore(cutoff)) {
                                // An I/O failure on one directory is ignored, and the sweep
                                // continues with the next.
                                deleteRecursively(entry);
                            }
                        } catch (IOException ignored) {
                            // best-effort
                        }
                    });
            }
        } catch (IOException ignored) {
            // best-effort
        }
    }

    /**
     * Write the bytes of a {@link Remote} or {@link Binary} source file to {@code target}.
     */
    private static void writeBytes(SourceFile sf, Path target, ExecutionContext ctx) {
        try {
            if (sf instanceof Remote) {
                // Remote content is streamed through the execution context and replaces an
                // existing file.
                try (InputStream in = ((Remote) sf).getInputStream(ctx)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } else if (sf instanceof Binary) {
                // Binary content is printed fully to a byte array and written in one call,
                // creating or truncating the target.
                Files.write(target, ((Binary) sf).printAllAsBytes(ctx));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Print a source file with sanitized markers, used as a content-equality
     * compare for search-only detection.
     */
    private static String printSanitized(SourceFile sf) {
        // Prints with the sanitized marker printer, so marker differences alone do not change the
        // output compared by the callers.
        PrintOutputCapture<Integer> p = new PrintOutputCapture<>(0, PrintOutputCapture.MarkerPrinter.SANITIZED);
        sf.printAll(p);
        return p.getOut();
    }

    /**
     * Collect SearchResult markers from an unchanged after file and add them to the result map.
     */
    private static void collectSearchMarkers(SourceFile sf, Map<String, Object> result) {
        List<String> markerDescriptions = new ArrayList<>();
        // The anonymous visitor walks the whole tree and gathers SearchResult descriptions in
        // visit order, dropping markers that have no description.
        new TreeVisitor<Tree, Integer>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, Integer p) {
                if (tree != null) {
                    tree.getMarkers().getMarkers().stream()
                            .filter(marker -> marker instanceof SearchResult)
                            .map(marker -> ((SearchResult) marker).getDescription())
                            .filter(Objects::nonNull)
                            .forEach(markerDescriptions::add);
                }
                // Calling super.visit keeps the default traversal into child nodes.
                return super.visit(tree, p);
            }
        }.visit(sf, 0);
        // A match without any described markers keeps only its file entry.
        if (!markerDescriptions.isEmpty()) {
            result.put("matches", markerDescriptions);
        }
    }

    /**
     * Recursively delete a directory tree.
     */
    static void deleteRecursively(java.nio.file.Path dir) throws IOException {
        // A missing directory is not an error.
        if (!Files.exists(dir)) return;
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException {
                // Files are deleted as they are visited, so each directory is empty by the time
                // postVisitDirectory reaches it.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(java.nio.file.Path d, IOException exc) throws IOException {
                // postVisitDirectory runs after all entries of the directory are gone, so the
                // now-empty directory can be deleted.
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Rethrow any throwable, checked or not, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable is thrown as is.
        // Callers write throw sneakyThrow(t) so the compiler sees the path end, and because T is
        // inferred as RuntimeException they need no throws clause.
        throw (T) thrown;
    }
}
