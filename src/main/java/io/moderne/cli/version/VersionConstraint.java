package io.moderne.cli.version;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;

/**
 * A range of versions and why it is asked for. A preferred constraint narrows the choice only
 * when some version is left after it; a required one must be met.
 */
@Value
@AllArgsConstructor
public class VersionConstraint {
    String reason;
    VersionRange range;
    @With
    boolean preferred;

    public VersionConstraint(String reason, VersionRange range) {
        this(reason, range, false);
    }

    public VersionConstraint preferred(boolean preferred) {
        return withPreferred(preferred);
    }

    /**
     * The versions every required constraint allows, narrowed by each preferred constraint that
     * leaves some of them, in ascending order.
     *
     * @throws NoMatchingVersionException when the required constraints leave no version
     */
    public static SortedSet<Integer> satisfyingVersions(List<VersionConstraint> constraints) {
        SortedSet<Integer> versions = null;
        for (VersionConstraint constraint : constraints) {
            if (!constraint.isPreferred()) {
                versions = intersect(versions, constraint.getRange().getVersions());
            }
        }
        if (versions == null || versions.isEmpty()) {
            throw new NoMatchingVersionException("No version satisfies " + constraints.stream()
                    .filter(c -> !c.isPreferred())
                    .map(c -> c.getReason() + " " + c.getRange().getVersions())
                    .collect(Collectors.joining(", ")));
        }
        for (VersionConstraint constraint : constraints) {
            if (constraint.isPreferred()) {
                SortedSet<Integer> preferred = intersect(versions, constraint.getRange().getVersions());
                if (!preferred.isEmpty()) {
                    versions = preferred;
                }
            }
        }
        return versions;
    }

    private static SortedSet<Integer> intersect(SortedSet<Integer> versions, SortedSet<Integer> range) {
        SortedSet<Integer> result = new TreeSet<>(versions == null ? range : versions);
        result.retainAll(range);
        return result;
    }
}
