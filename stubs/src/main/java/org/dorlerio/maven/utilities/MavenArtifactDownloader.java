// Stand-in for the outside refactoring engine's MavenArtifactDownloader: only the members this program calls.
package org.dorlerio.maven.utilities;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
import org.dorlerio.ipc.http.HttpSender;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.cache.LocalMavenArtifactCache;
import org.dorlerio.maven.cache.MavenArtifactCache;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.internal.lang.Nullable;

/**
 * Fetches a resolved dependency's file from the repository its coordinate names (HTTP GET, or a
 * plain file read for file: repositories) into the cache, sending the credentials and headers the
 * settings give for that repository. Failures go to onError and yield null.
 */
public class MavenArtifactDownloader {
    private final MavenArtifactCache cache;
    private final @Nullable MavenSettings settings;
    private final HttpSender httpSender;
    private final Consumer<Throwable> onError;

    public MavenArtifactDownloader(MavenArtifactCache cache, @Nullable MavenSettings settings,
                                   HttpSender httpSender, Consumer<Throwable> onError) {
        this.cache = cache;
        this.settings = settings;
        this.httpSender = httpSender;
        this.onError = onError;
    }

    public @Nullable Path downloadArtifact(ResolvedDependency dependency) {
        Path cached = cache.getArtifact(dependency);
        if (cached != null) {
            return cached;
        }
        ResolvedGroupArtifactVersion gav = dependency.getGav();
        if (gav.getRepository() == null) {
            onError.accept(new IllegalStateException("No repository is known for " + gav));
            return null;
        }
        String base = gav.getRepository().endsWith("/") ? gav.getRepository() : gav.getRepository() + "/";
        String uri = base + gav.getGroupId().replace('.', '/') + "/" + gav.getArtifactId() + "/" +
                     gav.getVersion() + "/" + LocalMavenArtifactCache.fileName(dependency);
        try {
            if (uri.startsWith("file:")) {
                return cache.putArtifact(dependency, Files.newInputStream(Path.of(URI.create(uri))), onError);
            }
            HttpSender.Request.Builder request = httpSender.get(uri);
            for (Map.Entry<String, String> header : headers(gav.getRepository()).entrySet()) {
                request = request.withHeader(header.getKey(), header.getValue());
            }
            try (HttpSender.Response response = request.send()) {
                if (!response.isSuccessful()) {
                    onError.accept(new IllegalStateException("Failed to download " + uri + ": HTTP " + response.getCode()));
                    return null;
                }
                try (InputStream body = response.getBody()) {
                    return cache.putArtifact(dependency, body, onError);
                }
            }
        } catch (Throwable t) {
            onError.accept(t);
            return null;
        }
    }

    private Map<String, String> headers(String repositoryUri) {
        if (settings == null) {
            return Map.of();
        }
        for (MavenRepository repository : settings.getActiveRepositories()) {
            if (sameUri(repository.getUri(), repositoryUri)) {
                return settings.headersFor(repository.getId(), repository.getUsername(), repository.getPassword());
            }
        }
        return Map.of();
    }

    static boolean sameUri(String a, String b) {
        return a.replaceAll("/+$", "").equals(b.replaceAll("/+$", ""));
    }
}
