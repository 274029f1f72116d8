// Stand-in for the outside refactoring engine's Maven Dependency: only the members this program calls.
package org.dorlerio.maven.tree;

import java.util.List;
import java.util.Map;
import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

/** A dependency as it is requested (declared), before resolution. */
@Value
@lombok.Builder(builderClassName = "Builder")
public class Dependency {
    GroupArtifactVersion gav;
    @Nullable String classifier;
    @Nullable String type;
    @Nullable String scope;
    @Nullable List<GroupArtifact> exclusions;
    @Nullable String optional;
    @Nullable Map<String, String> attributes;

    public @Nullable String getGroupId() {
        return gav.getGroupId();
    }

    public String getArtifactId() {
        return gav.getArtifactId();
    }

    public @Nullable String getVersion() {
        return gav.getVersion();
    }
}
