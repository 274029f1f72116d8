// Stand-in for the outside refactoring engine's GradleDependencyConstraint: only the members this program calls.
package org.dorlerio.gradle.marker;

import java.util.List;
import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

@Value
@lombok.Builder(builderClassName = "Builder")
public class GradleDependencyConstraint {
    String groupId;
    String artifactId;
    @Nullable String requiredVersion;
    @Nullable String preferredVersion;
    @Nullable String strictVersion;
    @Nullable String branch;
    @Nullable String reason;
    List<String> rejectedVersions;
}
