// Stand-in for the outside refactoring engine's CustomBuildEnvironment: the values its CI system sets.
package org.dorlerio.marker.ci;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.UUID;

@Value
public class CustomBuildEnvironment implements BuildEnvironment {
    UUID id;
    @Nullable String buildId;
    @Nullable String buildUrl;
    @Nullable String branch;
    @Nullable String sha;
}
