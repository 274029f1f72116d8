// Stand-in for the outside refactoring engine's MavenRepository: only the members this program calls.
package org.dorlerio.maven.tree;

import java.time.Duration;
import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

@Value
public class MavenRepository {
    @Nullable String id;
    String uri;
    @Nullable String releases;
    @Nullable String snapshots;
    boolean knownToExist;
    @Nullable String username;
    @Nullable String password;
    @Nullable Duration timeout;
    @Nullable Boolean deriveMetadataIfMissing;
}
