/*
 * Reads UUIDs back from JSON written either as a string or as a two-number array, and turns a JSON
 * null into a UUID drawn from a counter on a shared UuidFactory.
 */
package io.moderne.serialization.buffer;

import com.eatthepath.uuid.FastUUID;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.UUID;

final class UuidDeserializer extends StdDeserializer<UUID> {
    private UuidFactory factory;

    UuidDeserializer(UuidFactory factory, Class<UUID> vc) {
        super(vc);
        this.factory = factory;
    }

    @Override
    public UUID getNullValue(DeserializationContext ctxt) {
        // Each null uses one counter value as the high bits, with the low bits set to zero: with
        // nextId at 7, the UUID is (7, 0) and nextId becomes 8.
        return new UUID(factory.nextId++, 0);
    }

    @Override
    public UUID deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        switch (p.currentToken()) {
            case VALUE_STRING:
                return FastUUID.parseUUID(p.getValueAsString());
            case START_ARRAY:
                // nextLongValue returns the default 0 when the next token is not an integer; the
                // nextToken call after the two reads moves onto the array's end, so the parser
                // finishes on that token.
                long mostSigBits = p.nextLongValue(0L);
                long leastSigBits = p.nextLongValue(0L);
                p.nextToken();
                return new UUID(mostSigBits, leastSigBits);
            default:
                throw new IllegalArgumentException("Unexpected UUID token type " + p.currentToken());
        }
    }
}
