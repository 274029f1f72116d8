/*
 * Relaxes Jackson reads in two cases. A boolean where a collection is expected becomes null. A
 * type with no usable instantiator becomes null. Any other unexpected token goes to Jackson's
 * default handling.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;

/**
 * Lenient de-serialization where possible.
 */
final class LenientProblemHandler extends DeserializationProblemHandler {

    /**
     * The module argument is not kept.
     */
    LenientProblemHandler(final ModerneSerializationModule module) {
    }

    @Override
    public final Object handleUnexpectedToken(DeserializationContext ctxt, JavaType targetType, JsonToken t, JsonParser p, String failureMsg) throws IOException {
        if (targetType instanceof CollectionType && (t == JsonToken.VALUE_FALSE || t == JsonToken.VALUE_TRUE)) {
            return null;
        }
        // The default returns NOT_HANDLED, so Jackson reports its usual error.
        return super.handleUnexpectedToken(ctxt, targetType, t, p, failureMsg);
    }

    @Override
    public final Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass, ValueInstantiator valueInsta, JsonParser p, String msg) {
        // Null becomes the value in place of an exception, whatever the class or message.
        return null;
    }

}
