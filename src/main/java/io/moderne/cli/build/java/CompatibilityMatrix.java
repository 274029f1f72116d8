package io.moderne.cli.build.java;

import io.moderne.cli.jdk.JavaVersionRange;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The Java versions a tool or library supports, by the version from which each entry applies.
 */
class CompatibilityMatrix<V extends Comparable<V>> {
    private final TreeMap<V, Function<V, JavaVersionRange>> matrix;

    CompatibilityMatrix(TreeMap<V, Function<V, JavaVersionRange>> matrix) {
        this.matrix = matrix;
    }

    /**
     * The range of the last entry at or below the version. A version below every entry is not
     * constrained.
     */
    JavaVersionRange map(V version) {
        Map.Entry<V, Function<V, JavaVersionRange>> entry = matrix.floorEntry(version);
        if (entry == null) {
            return JavaVersionRange.of(Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        return entry.getValue().apply(version);
    }
}
