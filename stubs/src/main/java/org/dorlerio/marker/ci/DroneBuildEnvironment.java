// Stand-in for the outside refactoring engine's DroneBuildEnvironment: the values its CI system sets.
package org.dorlerio.marker.ci;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.UUID;

@Value
public class DroneBuildEnvironment implements BuildEnvironment {
    UUID id;
    @Nullable String buildNumber;
    @Nullable String buildUrl;
    @Nullable String remoteUrl;
    @Nullable String branch;
    @Nullable String sha;
}
