// Stand-in for the outside refactoring engine's MavenResolutionResult marker: only the members this program calls.
package org.dorlerio.maven.tree;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import lombok.Value;
import lombok.With;
import org.dorlerio.marker.Marker;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.internal.lang.Nullable;

/** Attached to a parsed POM: the POM, its resolved dependencies by scope, and the settings used. */
@Value
@With
public class MavenResolutionResult implements Marker {
    UUID id;
    ResolvedPom pom;
    Map<Scope, List<ResolvedDependency>> dependencies;
    @Nullable MavenSettings mavenSettings;

    /** The resolution of a dependency this POM requests, if it resolved. */
    public @Nullable ResolvedDependency getResolvedDependency(Dependency dependency) {
        for (List<ResolvedDependency> resolved : dependencies.values()) {
            for (ResolvedDependency rd : resolved) {
                if (rd.getRequested() == dependency || Objects.equals(rd.getRequested(), dependency)) {
                    return rd;
                }
            }
        }
        return null;
    }
}
