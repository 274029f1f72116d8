/*
 * Immutable value pairing JDK install paths with a JVM options string.
 */
package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.List;

import lombok.Data;

@Data
public final class Java {
    private final List<Path> jdkLocations;
    private final String jvmOptions;
}
