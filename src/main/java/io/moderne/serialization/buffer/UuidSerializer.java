/*
 * Writes each UUID either as JSON null, when built to omit them, or as a two-element array of its
 * high and low 64 bits; these are the null and array forms that UuidDeserializer reads back.
 */
package io.moderne.serialization.buffer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.UUID;

final class UuidSerializer extends StdSerializer<UUID> {
    private boolean omitOnSerialization;

    UuidSerializer(UuidFactory factory, Class<UUID> t, boolean omitOnSerialization) {
        super(t);
        this.omitOnSerialization = omitOnSerialization;
    }

    @Override
    public void serialize(UUID value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Omitted ids are not restored on reading: the deserializer replaces each null with a
        // fresh counter-based UUID.
        if (omitOnSerialization) {
            gen.writeNull();
        } else {
            gen.writeStartArray();
            gen.writeNumber(value.getMostSignificantBits());
            gen.writeNumber(value.getLeastSignificantBits());
            gen.writeEndArray();
        }
    }
}
