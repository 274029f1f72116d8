// Stand-in for the outside refactoring engine's ResolutionEventListener: only the members this program calls.
package org.dorlerio.maven.tree;

import java.util.List;
import org.dorlerio.internal.lang.Nullable;

/** Callbacks from dependency resolution; every one is a no-op unless overridden. */
public interface ResolutionEventListener {
    default void clear() {
    }

    default void download(GroupArtifactVersion gav) {
    }

    default void downloadMetadata(GroupArtifactVersion gav) {
    }

    default void downloadSuccess(ResolvedGroupArtifactVersion gav, @Nullable ResolvedPom containing) {
    }

    default void downloadError(GroupArtifactVersion gav, List<String> attemptedUris, @Nullable Pom containing) {
    }

    default void downloadError(GroupArtifactVersion gav, Pom containing) {
    }

    default void parent(Pom parent, Pom containing) {
    }

    default void dependency(Scope scope, ResolvedDependency resolvedDependency, ResolvedPom containing) {
    }

    default void bomImport(ResolvedGroupArtifactVersion gav, Pom containing) {
    }

    default void property(String key, String value, Pom containing) {
    }

    default void dependencyManagement(ManagedDependency dependencyManagement, Pom containing) {
    }

    default void repository(MavenRepository mavenRepository, @Nullable ResolvedPom containing) {
    }

    default void repositoryAccessFailed(String uri, Throwable e) {
    }
}
