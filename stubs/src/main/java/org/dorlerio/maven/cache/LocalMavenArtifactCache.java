// Stand-in for the outside refactoring engine's LocalMavenArtifactCache: only the members this program calls.
package org.dorlerio.maven.cache;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.internal.lang.Nullable;

/** Artifacts kept in a directory in Maven repository layout (group/artifact/version/file). */
public class LocalMavenArtifactCache implements MavenArtifactCache {
    private final Path cache;

    public LocalMavenArtifactCache(Path cache) {
        this.cache = cache;
    }

    @Override
    public @Nullable Path getArtifact(ResolvedDependency dependency) {
        Path path = location(dependency);
        return Files.isRegularFile(path) ? path : null;
    }

    @Override
    public @Nullable Path putArtifact(ResolvedDependency dependency, InputStream artifactInputStream, Consumer<Throwable> onError) {
        Path path = location(dependency);
        try (InputStream in = artifactInputStream) {
            Files.createDirectories(path.getParent());
            Path tmp = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".part");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return path;
        } catch (Exception e) {
            onError.accept(e);
            return null;
        }
    }

    private Path location(ResolvedDependency dependency) {
        ResolvedGroupArtifactVersion gav = dependency.getGav();
        return cache.resolve(gav.getGroupId().replace('.', '/'))
                .resolve(gav.getArtifactId())
                .resolve(gav.getVersion())
                .resolve(fileName(dependency));
    }

    /** artifactId-version[-classifier].extension, with the dated snapshot version when there is one. */
    public static String fileName(ResolvedDependency dependency) {
        ResolvedGroupArtifactVersion gav = dependency.getGav();
        String version = gav.getDatedSnapshotVersion() != null ? gav.getDatedSnapshotVersion() : gav.getVersion();
        String classifier = dependency.getClassifier();
        String type = dependency.getType();
        String extension = type == null || type.isEmpty() || "bundle".equals(type) || "test-jar".equals(type) ? "jar" : type;
        if ("test-jar".equals(type) && (classifier == null || classifier.isEmpty())) {
            classifier = "tests";
        }
        return gav.getArtifactId() + "-" + version + (classifier == null || classifier.isEmpty() ? "" : "-" + classifier) + "." + extension;
    }
}
