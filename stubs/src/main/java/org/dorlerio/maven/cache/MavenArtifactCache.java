// Stand-in for the outside refactoring engine's MavenArtifactCache: only the members this program calls.
package org.dorlerio.maven.cache;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Consumer;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.internal.lang.Nullable;

/** Where downloaded artifacts are kept. */
public interface MavenArtifactCache {
    @Nullable Path getArtifact(ResolvedDependency dependency);

    @Nullable Path putArtifact(ResolvedDependency dependency, InputStream artifactInputStream, Consumer<Throwable> onError);
}
