package io.moderne.cli.maven;

/**
 * The usage statistics of the Maven pom cache, one set for the whole process ({@link #global()}),
 * handed to whatever resolves Maven artifacts through the cache.
 */
public class MavenPomCacheUsageStatistics {
    private static final MavenPomCacheUsageStatistics GLOBAL = new MavenPomCacheUsageStatistics();

    private MavenPomCacheUsageStatistics() {
    }

    public static MavenPomCacheUsageStatistics global() {
        return GLOBAL;
    }
}
