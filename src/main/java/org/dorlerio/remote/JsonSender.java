/*
 * Writes diff events through a Jackson generator, choosing each event by comparing the sender's
 * value (after) with the receiver's (before). sendNode writes an ordinal and, for Add or Update, a
 * class name. sendValue derives the event from equality and null checks, then writes the class
 * name and the value with the context's mapper. sendValues writes a list as one node event, its
 * size and then each element. Output stays in the generator until flush, and the order of calls
 * must mirror the receiver's order of reads.
 */
package org.dorlerio.remote;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Writes the events {@link JsonReceiver} reads, comparing each node or value the sender has
 * (after) with the one the receiver holds (before).
 */
public class JsonSender {
    /**
     * All events are appended to this generator, in the order the methods are called.
     */
    private final JsonGenerator generator;
    private final RemotingContext context;

    public JsonSender(OutputStream out, RemotingContext context) {
        this(createGenerator(out, context), context);
    }

    public JsonSender(JsonGenerator generator, RemotingContext context) {
        this.generator = generator;
        this.context = context;
    }

    private static JsonGenerator createGenerator(OutputStream out, RemotingContext context) {
        try {
            return context.objectMapper().getFactory().createGenerator(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * SenderContext uses this after a send to remember the tree and merge new object ids.
     */
    RemotingContext getContext() {
        return context;
    }

    /**
     * For Add or Update, a null concreteType is written as a JSON null, which the receiver reads
     * as no class. sendValues relies on this for list nodes.
     */
    void sendNode(EventType eventType, @Nullable Class<?> concreteType) {
        try {
            generator.writeNumber(eventType.ordinal());
            if (eventType == EventType.Add || eventType == EventType.Update) {
                generator.writeString(concreteType == null ? null : concreteType.getName());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void sendValue(@Nullable Object after, @Nullable Object before) {
        try {
            // Values that are equal, including two nulls, give NoChange. Otherwise a null after
            // gives Delete, a null before gives Add, and anything else gives Update. For example,
            // after 5 with before null gives Add, and after "b" with before "a" gives Update.
            EventType eventType = Objects.equals(after, before) ? EventType.NoChange :
                    after == null ? EventType.Delete :
                            before == null ? EventType.Add : EventType.Update;
            generator.writeNumber(eventType.ordinal());
            // Only Add and Update carry a class name and value. Delete and NoChange are just the
            // ordinal.
            if (after != null && (eventType == EventType.Add || eventType == EventType.Update)) {
                // A path is read back as the expected type: its concrete class is the file system's own.
                generator.writeString(after instanceof Path ? null : after.getClass().getName());
                // The value is written with the same context mapper that JsonReceiver reads with.
                context.objectMapper().writeValue(generator, after);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void sendValues(@Nullable List<?> after, @Nullable List<?> before) {
        // Objects.equals compares lists element by element, so two different list instances with
        // equal contents give NoChange.
        if (Objects.equals(after, before)) {
            sendNode(EventType.NoChange, null);
        } else if (after == null) {
            sendNode(EventType.Delete, null);
        } else {
            // The list node carries no class, only its event.
            sendNode(before == null ? EventType.Add : EventType.Update, null);
            // The size is sent against null, so it always goes as Add with class Integer. A list
            // of 3 gives Add, "java.lang.Integer", 3.
            sendValue(after.size(), null);
            for (int i = 0; i < after.size(); i++) {
                // Elements past the end of before are compared with null, so they become Add.
                // Elements of before past after's size are not sent, because the size already
                // tells the receiver where the list ends. For example, before [a,b,c] and after
                // [a,x] give Update, size 2, NoChange, then Update with x.
                sendValue(after.get(i), before != null && i < before.size() ? before.get(i) : null);
            }
        }
    }

    /**
     * Pushes the buffered events to the stream. SenderContext calls this once for each tree it
     * sends.
     */
    void flush() {
        try {
            generator.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
