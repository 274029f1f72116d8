package io.moderne.cli.version;

import java.util.Collections;

/**
 * A Java major version as a version range.
 */
public final class JavaVersion {
    private JavaVersion() {
    }

    public static VersionRange of(Integer majorVersion) {
        return VersionRange.anyOf(Collections.singleton(majorVersion));
    }
}
