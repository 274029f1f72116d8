package io.moderne.cli.version;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.Value;

/**
 * A set of major versions (of Java, for the JDK selection).
 */
@Value
public class VersionRange {
    SortedSet<Integer> versions;

    public static VersionRange anyOf(Collection<Integer> versions) {
        return new VersionRange(new TreeSet<>(versions));
    }

    /**
     * Both ends included.
     */
    public static VersionRange between(int min, int max) {
        SortedSet<Integer> versions = new TreeSet<>();
        for (int v = min; v <= max; v++) {
            versions.add(v);
        }
        return new VersionRange(versions);
    }

    /**
     * The major version of a Java version string: "1.8.0_292" is 8, "17.0.2" and "17" are 17.
     */
    public static VersionRange of(String version) {
        String[] parts = version.trim().split("[._+-]");
        int major = Integer.parseInt(parts[0]);
        if (major == 1 && parts.length > 1) {
            major = Integer.parseInt(parts[1]);
        }
        return anyOf(java.util.Collections.singleton(major));
    }
}
