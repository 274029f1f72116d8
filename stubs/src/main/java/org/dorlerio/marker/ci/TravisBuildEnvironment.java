// Stand-in for the outside refactoring engine's TravisBuildEnvironment: the values its CI system sets.
package org.dorlerio.marker.ci;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.UUID;

@Value
public class TravisBuildEnvironment implements BuildEnvironment {
    UUID id;
    @Nullable String buildId;
    @Nullable String buildUrl;
    @Nullable String repoSlug;
    @Nullable String branch;
    @Nullable String sha;
}
