package io.moderne.serialization.modules;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.std.UUIDDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids of trees and markers. With omitUuidOnSerialization, UUID properties are left out of what is
 * written, and every UUID that is absent when reading is made from this generator: a sequence that
 * starts at the seed, so the same reads give the same ids.
 */
public final class UuidGenerator extends SimpleModule {
    private final boolean omitUuidOnSerialization;
    private final AtomicLong next;

    public UuidGenerator(boolean omitUuidOnSerialization, long uuidSeed) {
        this.omitUuidOnSerialization = omitUuidOnSerialization;
        this.next = new AtomicLong(uuidSeed);

        addDeserializer(UUID.class, new GeneratingUuidDeserializer());
        if (omitUuidOnSerialization) {
            setSerializerModifier(new BeanSerializerModifier() {
                @Override
                public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
                                                                 List<BeanPropertyWriter> beanProperties) {
                    beanProperties.removeIf(p -> UUID.class.equals(p.getType().getRawClass()));
                    return beanProperties;
                }
            });
        }
    }

    public long nextUuid() {
        return next.getAndIncrement();
    }

    public boolean isOmitUuidOnSerialization() {
        return omitUuidOnSerialization;
    }

    /**
     * Reads a written UUID as usual; one that is absent is generated.
     */
    private final class GeneratingUuidDeserializer extends UUIDDeserializer {
        @Override
        public Object getAbsentValue(DeserializationContext ctxt) {
            return new UUID(0L, nextUuid());
        }
    }
}
