/*
 * Base for serializers that hand writing to a wrapped serializer and contribute only their own
 * handled type. Serialization and resolution are forwarded to the delegate. When unwrapping or
 * contextualization turns the delegate into a different serializer, the subclass rewraps it
 * through newDelegatingInstance; an unchanged delegate returns this.
 */
package org.dorlerio.remote.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.ResolvableSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

public abstract class DelegatingSerializer<T> extends StdSerializer<T> implements ContextualSerializer, ResolvableSerializer {

    /**
     * Unparameterized so one wrapper type can hold any serializer; serialize casts it to
     * JsonSerializer<T>.
     */
    protected final JsonSerializer<?> delegate;

    protected DelegatingSerializer(Class<T> t, JsonSerializer<?> delegate) {
        super(t);
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public JsonSerializer<T> unwrappingSerializer(NameTransformer unwrapper) {
        JsonSerializer<?> unwrapping = delegate.unwrappingSerializer(unwrapper);
        // The identity check avoids a new wrapper when the delegate has no distinct unwrapping
        // form.
        return unwrapping == delegate ? this : (JsonSerializer<T>) newDelegatingInstance(unwrapping);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void serialize(T t, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        ((JsonSerializer<T>) delegate).serialize(t, jsonGenerator, serializerProvider);
    }

    @Override
    public void resolve(SerializerProvider provider) throws JsonMappingException {
        // Only resolvable delegates need resolution; others are left as they are.
        if (delegate instanceof ResolvableSerializer) {
            ((ResolvableSerializer) delegate).resolve(provider);
        }
    }

    /**
     * Builds the replacement wrapper; unwrappingSerializer and createContextual return its result
     * in place of this.
     */
    protected abstract JsonSerializer<?> newDelegatingInstance(JsonSerializer<?> delegate);

    @Override
    public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) throws JsonMappingException {
        // Contextualizes the delegate for this property as a secondary serializer.
        JsonSerializer<?> del = prov.handleSecondaryContextualization(delegate, property);
        return del == delegate ? this : newDelegatingInstance(del);
    }
}
