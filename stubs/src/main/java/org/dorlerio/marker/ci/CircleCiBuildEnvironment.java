// Stand-in for the outside refactoring engine's CircleCiBuildEnvironment: the values its CI system sets.
package org.dorlerio.marker.ci;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.UUID;

@Value
public class CircleCiBuildEnvironment implements BuildEnvironment {
    UUID id;
    @Nullable String buildNumber;
    @Nullable String buildUrl;
    @Nullable String job;
    @Nullable String branch;
    @Nullable String sha;
}
