/*
 * Immutable value holding .NET installation paths, with Lombok-generated getter, equals and
 * hashCode.
 */
package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.List;

import lombok.Data;

@Data
public final class DotNet {
    private final List<Path> dotNetLocations;
}
