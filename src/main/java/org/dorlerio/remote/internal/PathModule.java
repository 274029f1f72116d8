/*
 * Registers a Jackson serializer and deserializer for Path. A path is written as the string
 * toString gives, and read back with Paths.get on the default file system.
 */
package org.dorlerio.remote.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializerBase;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Paths travel as their text, so a relative path stays relative (Jackson's own path serializer
 * writes an absolute file URI).
 */
public class PathModule extends SimpleModule {
    public PathModule() {
        addSerializer(Path.class, new ToStringSerializerBase(Path.class) {
            @Override
            public String valueToString(Object value) {
                // toString keeps a relative path relative, so config/app.yml is written as exactly
                // that text.
                return value.toString();
            }
        });
        addDeserializer(Path.class, new StdScalarDeserializer<>(Path.class) {
            @Override
            public Path deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // The path is rebuilt on the default file system, whatever file system the
                // sender's path belonged to.
                return Paths.get(p.getValueAsString());
            }
        });
    }
}
