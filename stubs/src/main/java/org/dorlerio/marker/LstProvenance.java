// Stand-in for the outside refactoring engine's LstProvenance marker: only the members this program calls.
package org.dorlerio.marker;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.time.Instant;
import java.util.UUID;

@Value
public class LstProvenance implements Marker {
    UUID id;
    Type buildToolType;
    String buildToolVersion;
    String lstSerializerVersion;
    @Nullable
    Instant timestamp;

    public enum Type {
        Bazel, Cli, DotNet, Gradle, Maven
    }
}
