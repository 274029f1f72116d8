// Stand-in for the outside refactoring engine's GroupArtifact: only the members this program calls.
package org.dorlerio.maven.tree;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

@Value
public class GroupArtifact {
    @Nullable String groupId;
    String artifactId;

    @Override
    public String toString() {
        return (groupId == null || groupId.isEmpty() ? "" : groupId + ":") + artifactId;
    }
}
