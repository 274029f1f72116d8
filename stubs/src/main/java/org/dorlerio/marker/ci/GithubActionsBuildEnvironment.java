// Stand-in for the outside refactoring engine's GithubActionsBuildEnvironment: the values its CI system sets.
package org.dorlerio.marker.ci;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.UUID;

@Value
public class GithubActionsBuildEnvironment implements BuildEnvironment {
    UUID id;
    @Nullable String runId;
    @Nullable String host;
    @Nullable String repository;
    @Nullable String branch;
    @Nullable String sha;
}
