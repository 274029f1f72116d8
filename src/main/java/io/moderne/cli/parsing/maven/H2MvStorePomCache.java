package io.moderne.cli.parsing.maven;

import java.nio.file.Path;

import org.h2.mvstore.MVStore;
import org.dorlerio.maven.cache.MavenPomCache;

/**
 * The POMs downloaded while reading Maven projects, kept in one H2 MVStore file that every
 * repository of a build run shares (the build deletes it at the end).
 */
public class H2MvStorePomCache implements MavenPomCache, AutoCloseable {
    private final MVStore store;

    public H2MvStorePomCache(Path cacheFile) {
        this.store = MVStore.open(cacheFile.toAbsolutePath().toString());
    }

    @Override
    public void close() {
        store.close();
    }
}
