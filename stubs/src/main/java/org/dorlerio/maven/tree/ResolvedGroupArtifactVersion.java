// Stand-in for the outside refactoring engine's ResolvedGroupArtifactVersion: only the members this program calls.
package org.dorlerio.maven.tree;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

/**
 * A coordinate pinned to the repository (URI) it came from; {@code datedSnapshotVersion} is the
 * timestamped build of a -SNAPSHOT version, when known.
 */
@Value
public class ResolvedGroupArtifactVersion {
    @Nullable String repository;
    String groupId;
    String artifactId;
    String version;
    @Nullable String datedSnapshotVersion;

    @Override
    public String toString() {
        return (groupId == null || groupId.isEmpty() ? "" : groupId + ":") + artifactId +
               (version == null ? "" : ":" + version);
    }
}
