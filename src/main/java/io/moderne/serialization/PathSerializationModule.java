/*
 * Registers PathSerializer for writing and PathDeserializer for reading Path values, so a mapper
 * with this module handles Path fields.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.nio.file.Path;

final class PathSerializationModule extends SimpleModule {
    public PathSerializationModule() {
        addSerializer(new PathSerializer());
        addDeserializer(Path.class, new PathDeserializer());
    }
}
