/*
 * Reads a Path from a JSON value's text with Paths.get. Any failure, such as an invalid path
 * string, is wrapped in a RuntimeException that names the value.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

final class PathDeserializer extends StdDeserializer<Path> {

    protected PathDeserializer() {
        super(Path.class);
    }

    private static Path parsePath(JsonParser p) throws IOException {
        // Tokens with no scalar text give null here; Paths.get then throws, and that is wrapped
        // too.
        String value = p.getValueAsString();

        try {
            return Paths.get(value);
        } catch (Exception e) {
            throw new RuntimeException("Unable to deserialize path " + value, e);
        }
    }

    @Override
    public final Path deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return parsePath(p);
    }
}
