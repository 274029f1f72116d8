// Stand-in for the outside refactoring engine's RecipeBundle: a package that supplies recipes (ecosystem, name,
// version). The resolver fills in the version it resolved.
package org.dorlerio.marketplace;

import lombok.Data;
import org.dorlerio.internal.lang.Nullable;

@Data
public class RecipeBundle {
    private final String packageEcosystem;
    private final String packageName;
    private final @Nullable String requestedVersion;
    private @Nullable String version;
    private final @Nullable String team;

    public RecipeBundle(String packageEcosystem, String packageName, @Nullable String requestedVersion,
                        @Nullable String version, @Nullable String team) {
        this.packageEcosystem = packageEcosystem;
        this.packageName = packageName;
        this.requestedVersion = requestedVersion;
        this.version = version == null ? requestedVersion : version;
        this.team = team;
    }
}
