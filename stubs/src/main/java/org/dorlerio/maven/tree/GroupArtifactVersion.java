// Stand-in for the outside refactoring engine's GroupArtifactVersion: only the members this program calls.
package org.dorlerio.maven.tree;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

@Value
public class GroupArtifactVersion {
    @Nullable String groupId;
    String artifactId;
    @Nullable String version;

    @Override
    public String toString() {
        return (groupId == null || groupId.isEmpty() ? "" : groupId + ":") + artifactId +
               (version == null ? "" : ":" + version);
    }
}
