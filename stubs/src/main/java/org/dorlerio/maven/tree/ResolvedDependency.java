// Stand-in for the outside refactoring engine's ResolvedDependency: only the members this program calls.
package org.dorlerio.maven.tree;

import java.util.List;
import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

@Value
@lombok.Builder(builderClassName = "Builder")
public class ResolvedDependency {
    ResolvedGroupArtifactVersion gav;
    @Nullable Dependency requested;
    @Nullable List<ResolvedDependency> dependencies;
    int depth;
    @Nullable String type;
    @Nullable String classifier;
    @Nullable Boolean optional;

    @Override
    public String toString() {
        return gav + (classifier == null || classifier.isEmpty() ? "" : ":" + classifier);
    }
}
