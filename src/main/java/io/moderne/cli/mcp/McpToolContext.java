package io.moderne.cli.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.recipe.RecipeBundleLoader;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.recipe.RecipeSearch;
import io.moderne.trigrep.read.IndexData;
import io.moderne.trigrep.read.IndexReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.dorlerio.marketplace.RecipeBundleResolver;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.polyglot.NoopProgressBar;

/**
 * Shared context passed to each tool implementation.
 */
public class McpToolContext {
    private final Path repoRoot;
    private final RepositoryDirectory repoDir;
    private final LstManager lstManager;
    private final ObjectMapper json = new ObjectMapper();

    // Lazily initialized caches, invalidated when a fingerprint (file size + mtime)
    // of their source files changes.
    private volatile CachedMarketplace cachedMarketplace;
    /**
     * Both caches are read and replaced only inside synchronized methods.
     */
    private volatile CachedSearchIndex cachedSearchIndex;

    public McpToolContext(Path repoRoot, RepositoryDirectory repoDir, LstManager lstManager) {
        this.repoRoot = repoRoot;
        this.repoDir = repoDir;
        this.lstManager = lstManager;
    }

    public Path getRepoRoot() {
        return repoRoot;
    }

    public RepositoryDirectory getRepoDir() {
        return repoDir;
    }

    public LstManager getLstManager() {
        return lstManager;
    }

    /**
     * Returns a RecipeSearch built from the marketplace configuration.
     * Cached across calls, but auto-invalidated when the underlying CSV files
     * (`recipes-v5.csv` in the configuration directory or `<repo>/.moderne/recipes.csv`) change on disk.
     */
    public RecipeSearch getRecipeSearch() {
        return getOrRefreshMarketplaceCache().recipeSearch;
    }

    /**
     * Returns the RecipeMarketplace from the marketplace configuration.
     * Cached with the same fingerprint invalidation as {@link #getRecipeSearch()}.
     */
    public RecipeMarketplace getMarketplace() {
        return getOrRefreshMarketplaceCache().marketplace;
    }

    /**
     * Returns the loaded resolvers, also fingerprint-invalidated.
     */
    public List<RecipeBundleResolver> getResolvers() {
        return getOrRefreshMarketplaceCache().resolvers;
    }

    /**
     * This is synchronized so concurrent callers rebuild at most once per change. The fingerprint
     * is recomputed on every call, costing two stat calls per CSV.
     */
    private synchronized CachedMarketplace getOrRefreshMarketplaceCache() {
        MarketplaceFingerprint current = computeMarketplaceFingerprint();
        CachedMarketplace cached = cachedMarketplace;
        if (cached == null || !cached.fingerprint.equals(current)) {
            RecipeMarketplaceConfiguration config = new RecipeMarketplaceConfiguration();
            RecipeMarketplace marketplace = config.open(repoRoot);
            RecipeSearch recipeSearch = RecipeSearch.fromMarketplace(marketplace);
            Path logFile = repoRoot.resolve(".moderne").resolve("mcp").resolve("lst").resolve("recipe.log");
            try {
                // If the log directory cannot be created, the loader still receives the same log
                // path.
                Files.createDirectories(logFile.getParent());
            } catch (java.io.IOException ignored) {
                // Best-effort
            }
            List<RecipeBundleResolver> resolvers = RecipeBundleLoader.load(
                    marketplace, MavenPomCacheUsageStatistics.global(), null,
                    repoDir, null, null, null, logFile, new NoopProgressBar());
            cached = new CachedMarketplace(current, marketplace, recipeSearch, resolvers);
            cachedMarketplace = cached;
        }
        return cached;
    }

    /**
     * Fingerprint is the (size, lastModified) of each source file.
     */
    private MarketplaceFingerprint computeMarketplaceFingerprint() {
        Path dotModerne = ConfigurationDirectory.dotModerne(new String[0]);
        Path csv = dotModerne.resolve("recipes-v5.csv");
        Path localCsv = repoRoot.resolve(".moderne").resolve("recipes.csv");
        return new MarketplaceFingerprint(
                fileFingerprint(csv),
                fileFingerprint(localCsv)
        );
    }

    /**
     * A missing or unreadable file yields 0. Otherwise the low 32 bits of the mtime in
     * milliseconds fill the high half and the low 32 bits of the size fill the low half; mtime 3
     * and size 10 give (3<<32)|10 = 12884901898.
     */
    private static long fileFingerprint(Path path) {
        try {
            if (!Files.exists(path)) {
                return 0L;
            }
            long size = Files.size(path);
            long mtime = Files.getLastModifiedTime(path).toMillis();
            return (mtime << 32) | (size & 0xFFFFFFFFL);
        } catch (IOException e) {
            return 0L;
        }
    }

    private record MarketplaceFingerprint(long globalCsv, long localCsv) {
    }

    private record CachedMarketplace(
            MarketplaceFingerprint fingerprint,
            RecipeMarketplace marketplace,
            RecipeSearch recipeSearch,
            List<RecipeBundleResolver> resolvers
    ) {
    }

    /**
     * Opens the search index shards under `.moderne/mcp/search`, cached with the same
     * fingerprint invalidation as the marketplace; a change to the `.zoekt` files flips
     * the fingerprint and the shards are reopened on the next call. Returns an empty list
     * when the directory is missing.
     */
    public List<IndexData> openSearchIndex() {
        Path indexDir = repoRoot.resolve(".moderne").resolve("mcp").resolve("search");
        // A missing directory returns empty without touching the cache, so previously opened
        // shards stay cached and open.
        if (!Files.isDirectory(indexDir)) {
            return List.of();
        }
        return getOrRefreshSearchIndex(indexDir);
    }

    private synchronized List<IndexData> getOrRefreshSearchIndex(Path indexDir) {
        long current = computeIndexFingerprint(indexDir);
        CachedSearchIndex cached = cachedSearchIndex;
        if (cached != null && cached.fingerprint == current) {
            return cached.shards;
        }
        // New shards are opened before the old ones are closed, so if openAll throws, the previous
        // cache stays intact. Lists returned by earlier calls are closed below once the
        // fingerprint changes.
        List<IndexData> shards = IndexReader.openAll(indexDir);
        // Best-effort close on the previous set; failures are ignored.
        if (cached != null) {
            for (IndexData prev : cached.shards) {
                try {
                    prev.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
        cachedSearchIndex = new CachedSearchIndex(current, shards);
        return shards;
    }

    /**
     * Names are sorted so the hash does not depend on listing order, and the shard count is folded
     * in last. An empty directory hashes to 0, and on an IOException the partial hash is returned.
     */
    private long computeIndexFingerprint(Path indexDir) {
        long hash = 0L;
        try (Stream<Path> stream = Files.list(indexDir)) {
            List<Path> shardFiles = stream
                    .filter(p -> p.toString().endsWith(".zoekt"))
                    .sorted()
                    .toList();
            for (Path p : shardFiles) {
                hash = hash * 31L + fileFingerprint(p);
            }
            hash = hash * 31L + shardFiles.size();
        } catch (IOException e) {
            // Keep the hash computed so far
        }
        return hash;
    }

    private record CachedSearchIndex(long fingerprint, List<IndexData> shards) {
    }

    /**
     * Serializes the given object to a pretty-printed JSON call result.
     */
    public McpSchema.CallToolResult toJson(Object value) {
        try {
            return new McpSchema.CallToolResult(
                    json.writerWithDefaultPrettyPrinter().writeValueAsString(value),
                    false
            );
        } catch (JsonProcessingException e) {
            // Serialization failure comes back as an error result, never as an exception.
            return new McpSchema.CallToolResult("Error serializing result: " + e.getMessage(), true);
        }
    }

    /**
     * Returns an error result with the given message.
     */
    public McpSchema.CallToolResult error(String message) {
        return new McpSchema.CallToolResult(message, true);
    }
}
