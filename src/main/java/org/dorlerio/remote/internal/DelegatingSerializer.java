/*
 * An abstract base for Jackson serializers that wrap another serializer. Serializing and resolving
 * are forwarded to the wrapped delegate. Unwrapping and contextualization ask the delegate for its
 * variant; they rewrap that variant through newDelegatingInstance, or return this when the
 * delegate returns itself. Subclasses supply only newDelegatingInstance.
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

/**
 * Base class for serializers delegating basic operations to another serializer instance
 */
public abstract class DelegatingSerializer<T> extends StdSerializer<T> implements ContextualSerializer, ResolvableSerializer {
    /**
     * Kept with a wildcard type, so serialize calls it through a raw cast.
     */
    protected final JsonSerializer<?> delegate;

    protected DelegatingSerializer(Class<T> t, JsonSerializer<?> delegate) {
        super(t);
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public JsonSerializer<T> unwrappingSerializer(NameTransformer unwrapper) {
        // The identity check avoids allocating a new wrapper when the delegate has no unwrapping
        // variant.
        final JsonSerializer<?> unwrapping = delegate.unwrappingSerializer(unwrapper);
        //noinspection ObjectEquality
        return unwrapping == delegate ? this : (JsonSerializer<T>) newDelegatingInstance(unwrapping);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void serialize(T t, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        ((JsonSerializer) delegate).serialize(t, jsonGenerator, serializerProvider);
    }

    @Override
    public void resolve(SerializerProvider provider) throws JsonMappingException {
        // Only delegates that implement ResolvableSerializer need resolving; other delegates are
        // left untouched.
        if (delegate instanceof ResolvableSerializer) {
            ((ResolvableSerializer) delegate).resolve(provider);
        }
    }

    protected abstract JsonSerializer<?> newDelegatingInstance(JsonSerializer<?> delegate);

    @Override
    public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) throws JsonMappingException {
        // The delegate is contextualized for the property; a different result is wrapped anew so
        // the subclass type is kept.
        final JsonSerializer<?> del = prov.handleSecondaryContextualization(delegate, property);
        //noinspection ObjectEquality
        return del == delegate ? this : newDelegatingInstance(del);
    }
}
