// Stand-in for the outside refactoring engine's GitlabBuildEnvironment: the values its CI system sets.
package org.dorlerio.marker.ci;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.UUID;

@Value
public class GitlabBuildEnvironment implements BuildEnvironment {
    UUID id;
    @Nullable String jobId;
    @Nullable String jobUrl;
    @Nullable String repositoryUrl;
    @Nullable String branch;
    @Nullable String sha;
}
