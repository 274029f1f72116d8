/*
 * Jackson serializer for Path that writes the path as a JSON string in its toString form; for
 * example, the relative path src/Main.java becomes "src/Main.java".
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Serializes a {@link Path} as its string form.
 */
final class PathSerializer extends StdSerializer {
    protected PathSerializer() {
        super(Path.class);
    }

    @Override
    public final void serialize(Object path, JsonGenerator j, SerializerProvider serializerProvider)
            throws IOException {
        // The raw StdSerializer passes Object, so the value is cast to Path first.
        j.writeString(((Path) path).toString());
    }
}
