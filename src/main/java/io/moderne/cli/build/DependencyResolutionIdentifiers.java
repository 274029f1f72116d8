/*
 * Holds the prefix string labelling a dependency resolution time in milliseconds.
 */
package io.moderne.cli.build;

public class DependencyResolutionIdentifiers {
    // Dependency Resolution
    public static String RESOLUTION_TIME_PREFIX = "Dependency Resolution time in ms:";
}
