/*
 * Reads diff events from a Jackson token stream in the order JsonSender wrote them, and turns each
 * one into a DiffEvent. receiveNode reads an ordinal and, for Add or Update, a class name that the
 * remoting context resolves. receiveValue does the same and then reads one value with the
 * context's object mapper. Every call advances the one shared parser, so callers must ask for node
 * and value events in exactly the order they were sent. Any IOException is rethrown unchecked.
 */
package org.dorlerio.remote;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads the events {@link JsonSender} writes: a node event is the event type's ordinal, followed
 * for Add and Update by the concrete type's class name (or null); a value event is the ordinal,
 * followed for Add and Update by the value's class name (or null for the expected type) and the
 * value.
 */
public class JsonReceiver implements TreeReceiver {
    /**
     * The parser's position is the only record of how far the stream has been read, and every
     * method here moves it forward.
     */
    private final JsonParser parser;
    private final RemotingContext context;

    public JsonReceiver(InputStream in, RemotingContext context) {
        this(createParser(in, context), context);
    }

    public JsonReceiver(JsonParser parser, RemotingContext context) {
        this.parser = parser;
        this.context = context;
    }

    /**
     * The parser comes from the factory of the same object mapper that later reads the values.
     */
    private static JsonParser createParser(InputStream in, RemotingContext context) {
        try {
            return context.objectMapper().getFactory().createParser(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public DiffEvent receiveNode() {
        try {
            EventType eventType = nextEventType();
            // Only Add and Update carry a class name. NoChange and Delete are a bare ordinal, so
            // reading a class for them would consume the next event.
            if (eventType == EventType.Add || eventType == EventType.Update) {
                return new DiffEvent(eventType, nextClass(), null);
            }
            return new DiffEvent(eventType, null, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public DiffEvent receiveValue(Class<?> type) {
        try {
            EventType eventType = nextEventType();
            if (eventType == EventType.Add || eventType == EventType.Update) {
                Class<?> concreteType = nextClass();
                // A null class name means the sender left the type to the receiver, so the
                // caller's expected type is used. For example, a Path is sent with a null name and
                // read as Path.class.
                Class<?> valueType = concreteType == null ? type : concreteType;
                // This moves onto the value's first token, which readValue starts from. A JSON
                // null there gives a null value without calling the mapper.
                parser.nextToken();
                Object value = parser.currentToken() == JsonToken.VALUE_NULL ? null :
                        context.objectMapper().readValue(parser, valueType);
                // The event carries the type actually used to read the value, not necessarily the
                // caller's type.
                return new DiffEvent(eventType, valueType, value);
            }
            return new DiffEvent(eventType, null, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private EventType nextEventType() throws IOException {
        // Any token that is not an integer, including a null token at the end of input, is
        // reported as a protocol error.
        if (parser.nextToken() != JsonToken.VALUE_NUMBER_INT) {
            throw new IOException("Expected an event type but found " + parser.currentToken());
        }
        // The ordinal indexes EventType.values(), so 2 gives Update. Both ends depend on the
        // enum's declaration order.
        return EventType.values()[parser.getIntValue()];
    }

    private Class<?> nextClass() throws IOException {
        parser.nextToken();
        // A JSON null token gives a null name here, which means no concrete class.
        String className = parser.getValueAsString();
        if (className == null) {
            return null;
        }
        try {
            return context.findClass(className);
        } catch (ClassNotFoundException e) {
            // A name this end cannot load fails the whole read, surfacing as an
            // UncheckedIOException.
            throw new IOException("Unknown type " + className, e);
        }
    }
}
