package io.moderne.cli.jdk;

import io.moderne.cli.version.VersionRange;

import lombok.Value;

/**
 * Java major versions from min to max, both included. {@link Integer#MIN_VALUE} and
 * {@link Integer#MAX_VALUE} leave that end open.
 */
@Value
public class JavaVersionRange {
    /**
     * The highest major a range is taken to reach when it is turned into the versions JDK selection
     * chooses from.
     */
    private static final int HIGHEST_MAJOR = 100;

    int min;
    int max;

    public static JavaVersionRange of(int version) {
        return new JavaVersionRange(version, version);
    }

    public static JavaVersionRange of(int min, int max) {
        return new JavaVersionRange(min, max);
    }

    /**
     * The majors of this range that a JDK can have, for JDK selection.
     */
    public VersionRange toVersionRange() {
        return VersionRange.between(Math.max(min, 1), Math.min(max, HIGHEST_MAJOR));
    }

    @Override
    public String toString() {
        if (min == max) {
            return Integer.toString(min);
        }
        return (min == Integer.MIN_VALUE ? "" : Integer.toString(min)) + ".." +
               (max == Integer.MAX_VALUE ? "" : Integer.toString(max));
    }
}
