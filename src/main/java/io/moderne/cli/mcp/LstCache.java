package io.moderne.cli.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.serialization.v3.FileIndex;
import io.moderne.serialization.v3.V3Reader;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Cache validation for the LST store directory.
 * <p>
 * Validates whether cached V3 artifacts can be reused for the current commit,
 * decides between full rebuild, incremental update, or cache reuse.
 */
class LstCache {
    static final String CACHE_MANIFEST_FILENAME = "cache-manifest.json";

    /**
     * Build config file names whose change always forces a full rebuild.
     */
    private static final Set<String> BUILD_CONFIG_FILENAMES = Set.of(
            "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts",
            "gradle.properties", "pom.xml", "build.sbt",
            "go.mod", "go.sum",
            "BUILD", "BUILD.bazel", "WORKSPACE", "WORKSPACE.bazel", "MODULE.bazel"
    );

    /**
     * REUSE means the store matches HEAD with no pending edits. INCREMENTAL_UPDATE carries the
     * file lists to re-parse or drop. FULL_REBUILD carries nothing.
     */
    enum CacheOutcome { REUSE, INCREMENTAL_UPDATE, FULL_REBUILD }

    /**
     * v3Path is null only for FULL_REBUILD. The file lists are empty for REUSE and FULL_REBUILD
     * and are filled only by incremental().
     */
    record CacheValidationResult(
            CacheOutcome outcome,
            @Nullable Path v3Path,
            Set<String> coveredPaths,
            List<Path> changedJavaFiles,
            List<Path> newJavaFiles,
            Set<String> deletedFiles
    ) {
        static CacheValidationResult fullRebuild() {
            return new CacheValidationResult(CacheOutcome.FULL_REBUILD, null, Set.of(), List.of(), List.of(), Set.of());
        }

        static CacheValidationResult reuse(Path v3Path, Set<String> coveredPaths) {
            return new CacheValidationResult(CacheOutcome.REUSE, v3Path, coveredPaths, List.of(), List.of(), Set.of());
        }

        static CacheValidationResult incremental(Path v3Path, Set<String> coveredPaths,
                List<Path> changedJavaFiles, List<Path> newJavaFiles, Set<String> deletedFiles) {
            return new CacheValidationResult(CacheOutcome.INCREMENTAL_UPDATE, v3Path, coveredPaths,
                    changedJavaFiles, newJavaFiles, deletedFiles);
        }
    }

    private final Path repoRoot;
    private final Path lstDir;
    private final Path buildLog;

    LstCache(Path repoRoot, Path lstDir) {
        this.repoRoot = repoRoot;
        this.lstDir = lstDir;
        this.buildLog = lstDir.resolve("build.log");
    }

    /**
     * Determines whether cached V3 artifacts can be reused for the current commit.
     * <p>
     * Checks (in order):
     * 1. Manifest exists and format version is 3
     * 2. V3 store meta.bin exists
     * 3. Committed tree hash matches HEAD^{tree}
     * 4. Uncommitted changes: build config changes = full rebuild; Java and not in manifest = new file;
     *    Java and in manifest = changed; non-Java + in manifest = full rebuild; non-Java + not in manifest OK
     */
    CacheValidationResult validate() {
        Path metaPath = lstDir.resolve(CACHE_MANIFEST_FILENAME);
        if (!Files.exists(metaPath)) {
            logRebuildReason("no cache manifest file");
            return CacheValidationResult.fullRebuild();
        }

        try {
            ObjectMapper JSON = new ObjectMapper();
            Map<?, ?> metadata = JSON.readValue(metaPath.toFile(), new TypeReference<Map<String, Object>>() {});

            Object formatVersion = metadata.get("formatVersion");
            // Jackson reads a small JSON integer as Integer, so a missing value, a string "3" or
            // 3.0 fails the pattern and forces a rebuild, as does any other number.
            if (!(formatVersion instanceof Integer version) || version != 3) {
                logRebuildReason("format version mismatch: " + formatVersion);
                return CacheValidationResult.fullRebuild();
            }

            // Check V3 store exists
            if (!Files.exists(lstDir.resolve("meta.bin"))) {
                logRebuildReason("V3 store meta.bin not found");
                return CacheValidationResult.fullRebuild();
            }

            // Check tree hash matches HEAD^{tree}
            String storedHash = (String) metadata.get("treeHash");
            if (storedHash == null) {
                logRebuildReason("no tree hash in manifest");
                return CacheValidationResult.fullRebuild();
            }

            // This compares tree objects rather than commit ids, so a new commit with an identical
            // tree (for example a message-only amend) still matches.
            String headTreeHash = gitRevParse("HEAD^{tree}");
            if (headTreeHash == null) {
                logRebuildReason("could not resolve HEAD tree hash");
                return CacheValidationResult.fullRebuild();
            }

            if (!storedHash.equals(headTreeHash)) {
                logRebuildReason("committed tree hash changed");
                return CacheValidationResult.fullRebuild();
            }

            // Past this point the committed tree is known to match, so only uncommitted and
            // untracked changes can invalidate the cache.
            List<String> status = gitStatus();
            if (status == null) {
                logRebuildReason("could not run git status");
                return CacheValidationResult.fullRebuild();
            }

            // If the V3 index cannot be read, the exception is caught below and the outcome is a
            // full rebuild.
            Set<String> coveredPaths = readV3CoveredPaths(lstDir);
            List<Path> changedJavaFiles = new ArrayList<>();
            List<Path> newJavaFiles = new ArrayList<>();
            Set<String> deletedFiles = new HashSet<>();

            for (String line : status) {
                // Porcelain lines are "XY path" with the path starting at index 3, so anything
                // shorter than 4 characters has no path; " M a" is the shortest usable line.
                if (line.length() < 4) {
                    continue;
                }
                char staged = line.charAt(0);
                char worktree = line.charAt(1);

                String pathSpec = line.substring(3);

                // Handle rename: git status reports "R  old -> new"
                int arrowIdx = pathSpec.indexOf(" -> ");
                // For a rename, a covered old path is recorded as deleted, and the new path then
                // goes through every check below as an ordinary entry.
                if (arrowIdx >= 0) {
                    // The old path entry is implicitly deleted
                    String oldPath = pathSpec.substring(0, arrowIdx).replace('\\', '/');
                    pathSpec = pathSpec.substring(arrowIdx + 4);
                    if (coveredPaths.contains(oldPath)) {
                        deletedFiles.add(oldPath);
                    }
                }

                // Normalize path separators to Unix-style
                String filePath = pathSpec.replace('\\', '/');

                // Skip .moderne/ and .git/ changes
                if (filePath.startsWith(".moderne/") || filePath.startsWith(".git/")) {
                    continue;
                }

                // Build config file changes always require a full rebuild
                String fileName = filePath.contains("/")
                        ? filePath.substring(filePath.lastIndexOf('/') + 1)
                        : filePath;
                // This matches by file name at any depth, so "sub/module/pom.xml" triggers it just
                // like a root "pom.xml".
                if (BUILD_CONFIG_FILENAMES.contains(fileName)) {
                    logRebuildReason("build config file changed: " + filePath);
                    return CacheValidationResult.fullRebuild();
                }
                // Gradle wrapper changes also require a full rebuild
                if (fileName.equals("gradle-wrapper.properties") && filePath.contains("gradle/wrapper/")) {
                    logRebuildReason("gradle wrapper changed: " + filePath);
                    return CacheValidationResult.fullRebuild();
                }

                // The deletion check comes before the Java check, so a deleted covered Java file
                // lands in deletedFiles and never in changedJavaFiles.
                boolean isDeleted = staged == 'D' || worktree == 'D';
                boolean isJava = filePath.endsWith(".java");
                boolean inManifest = coveredPaths.contains(filePath);

                if (isDeleted) {
                    if (inManifest) {
                        deletedFiles.add(filePath);
                    }
                    // Deleted files not in manifest are ignored (never indexed in V3)
                    continue;
                }

                // Untracked "??" entries also reach here, so an untracked Java file is reported as
                // new.
                if (isJava) {
                    if (inManifest) {
                        // Changed Java file — incremental re-parse
                        changedJavaFiles.add(repoRoot.resolve(filePath));
                    } else {
                        // New Java file — incremental add
                        newJavaFiles.add(repoRoot.resolve(filePath));
                    }
                } else {
                    // Only Java files can be updated incrementally, so any edit to another indexed
                    // file invalidates the whole store.
                    if (inManifest) {
                        // Non-Java file in manifest changed — need full rebuild
                        logRebuildReason("covered non-Java file changed: " + filePath);
                        return CacheValidationResult.fullRebuild();
                    }
                    // Non-Java file not in manifest — ignore
                }
            }

            // deletedFiles holds only covered paths, so edits confined to unindexed files still
            // yield REUSE.
            if (changedJavaFiles.isEmpty() && newJavaFiles.isEmpty() && deletedFiles.isEmpty()) {
                return CacheValidationResult.reuse(lstDir, coveredPaths);
            }

            return CacheValidationResult.incremental(lstDir, coveredPaths, changedJavaFiles, newJavaFiles, deletedFiles);
        } catch (Exception e) {
            // Any failure, whether manifest parsing, a git call or reading the V3 index, degrades
            // to a full rebuild instead of propagating.
            logRebuildReason("exception: " + e.getClass().getName() + ": " + e.getMessage());
            return CacheValidationResult.fullRebuild();
        }
    }

    /**
     * Returns the cache manifest contents or null if missing/corrupt.
     */
    @Nullable Map<String, Object> loadManifest() {
        Path metaPath = lstDir.resolve(CACHE_MANIFEST_FILENAME);
        try {
            // A missing file and malformed JSON both return null; callers cannot tell them apart.
            return new ObjectMapper().readValue(metaPath.toFile(),
                    new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the cache manifest to disk using an atomic temp-file + rename.
     */
    void writeManifest(Map<String, Object> metadata) {
        try {
            Files.createDirectories(lstDir);
            ObjectMapper JSON = new ObjectMapper();
            // The manifest is written to a sibling temp file and then moved, so validate() never
            // parses a half-written manifest. If the write itself fails, the previous manifest
            // stays in place.
            Path tmpPath = lstDir.resolve(CACHE_MANIFEST_FILENAME + ".tmp");
            JSON.writerWithDefaultPrettyPrinter().writeValue(tmpPath.toFile(), metadata);
            Path finalPath = lstDir.resolve(CACHE_MANIFEST_FILENAME);
            try {
                Files.move(tmpPath, finalPath,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // This fallback is used on file systems without atomic rename; it still replaces
                // an existing manifest.
                Files.move(tmpPath, finalPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Write failures are logged, not thrown; the next validate() then sees the old
            // manifest or none.
            LstManagerUtils.appendLog(buildLog, "Failed to write cache metadata: " + e.getMessage());
        }
    }

    /**
     * Reads the V3 store's file index and returns the source paths of all its entries.
     */
    Set<String> readV3CoveredPaths(Path storeDir) {
        V3Reader v3Reader = new V3Reader();
        V3Reader.IndexResult result = v3Reader.readIndex(storeDir);
        // A LinkedHashSet keeps the index's entry order and collapses duplicate source paths.
        Set<String> paths = new LinkedHashSet<>();
        for (FileIndex.Entry entry : result.getFileIndex().getEntries()) {
            paths.add(entry.getSourcePath());
        }
        return paths;
    }

    @Nullable String gitRevParse(String ref) {
        Process process = null;
        try {
            process = new ProcessBuilder("git", "rev-parse", ref)
                    .directory(repoRoot.toFile())
                    .redirectErrorStream(true)
                    .start();
            // Output is drained before waiting so the child cannot block on a full pipe. The
            // 30-second limit therefore applies only after the output stream has closed.
            String output = new String(process.getInputStream().readAllBytes()).trim();
            boolean completed = process.waitFor(30, TimeUnit.SECONDS);
            // Because stderr is merged into the output, a zero exit alone is not trusted; the text
            // must also parse as an object id.
            if (completed && process.exitValue() == 0 && ObjectId.isId(output)) {
                return output;
            }
            return null;
        } catch (Exception e) {
            LstManagerUtils.appendLog(buildLog, "git rev-parse failed: " + e.getMessage());
            return null;
        } finally {
            if (process != null) {
                // This kills the child if the wait timed out and has no effect on a process that
                // already exited.
                process.destroyForcibly();
            }
        }
    }

    /**
     * Runs {@code git status --porcelain -z} and returns the entries as "XY path" or
     * "XY old -> new" lines, or null on failure.
     */
    private @Nullable List<String> gitStatus() {
        Process process = null;
        try {
            process = new ProcessBuilder("git", "status", "--porcelain", "-z", "--untracked-files=all")
                    .directory(repoRoot.toFile())
                    .redirectErrorStream(true)
                    .start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            boolean completed = process.waitFor(30, TimeUnit.SECONDS);
            if (completed && process.exitValue() == 0) {
                // Blank output means a clean working tree and yields an empty list, distinct from
                // null, which means git failed.
                if (output.isBlank()) {
                    return List.of();
                }
                String[] parts = output.split("\0");
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < parts.length; i++) {
                    String entry = parts[i];
                    String xy = entry.length() >= 3 ? entry.substring(0, 2) : "";
                    if ((xy.indexOf('R') >= 0 || xy.indexOf('C') >= 0) && i + 1 < parts.length) {
                        // With -z the source path of a rename or copy follows as a separate field
                        entry = entry.substring(0, 3) + parts[++i] + " -> " + entry.substring(3);
                    }
                    lines.add(entry);
                }
                return lines;
            }
            return null;
        } catch (Exception e) {
            LstManagerUtils.appendLog(buildLog, "git status failed: " + e.getMessage());
            return null;
        } finally {
            if (process != null) {
                process.destroyForcibly();
            }
        }
    }

    private void logRebuildReason(String reason) {
        // Every full-rebuild decision goes through here, so build.log records why the cache was
        // rejected.
        LstManagerUtils.appendLog(buildLog, "Cache validation → full rebuild: " + reason);
    }
}
