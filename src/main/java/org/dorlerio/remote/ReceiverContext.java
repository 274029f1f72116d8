/*
 * Applies a stream of diff events from a TreeReceiver to an optional earlier tree and returns the
 * updated tree. The static receiveTree builds a root context and hands it to OmniReceiver.
 * polymorphicReceiveTree reads one node event, picks a language-specific Receiver with newReceiver
 * and forks this context with that receiver's visitor and factory. Nested trees are then either
 * visited (when an earlier tree exists) or built by the factory. The node and value helpers each
 * consume exactly one event: Add and Update yield new content, Delete yields null, and any other
 * event keeps the earlier value.
 */
package org.dorlerio.remote;

import java.util.List;
import java.util.UUID;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.csharp.tree.Cs;
import org.dorlerio.java.tree.J;
import org.dorlerio.json.tree.Json;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;
import org.dorlerio.properties.tree.Properties;
import org.dorlerio.python.tree.Py;
import org.dorlerio.remote.csharp.CSharpReceiver;
import org.dorlerio.remote.java.JavaReceiver;
import org.dorlerio.remote.properties.PropertiesReceiver;
import org.dorlerio.remote.python.PythonReceiver;
import org.dorlerio.remote.xml.XmlReceiver;
import org.dorlerio.remote.yaml.YamlReceiver;
import org.dorlerio.tree.ParseError;
import org.dorlerio.xml.tree.Xml;
import org.dorlerio.yaml.tree.Yaml;

import static java.util.Objects.requireNonNull;

@Value
public class ReceiverContext {
    TreeReceiver receiver;
    RemotingContext context;

    /**
     * Null in a context made by the public constructor and set only through fork;
     * receiveTree(before, type, ctx) calls accept with it whenever before is non-null.
     */
    @NonFinal
    @Nullable
    TreeVisitor<?, ReceiverContext> visitor;

    /**
     * Null until fork; create and receiveTree(before, type, ctx) call it to build a node when
     * there is no earlier one.
     */
    @NonFinal
    @Nullable
    ReceiverFactory factory;

    public ReceiverContext(TreeReceiver receiver, RemotingContext context) {
        this.receiver = receiver;
        this.context = context;
    }

    private ReceiverContext(TreeReceiver receiver, TreeVisitor<?, ReceiverContext> visitor, ReceiverFactory factory, RemotingContext context) {
        this.receiver = receiver;
        this.visitor = visitor;
        this.factory = factory;
        this.context = context;
    }

    public static <T extends Tree> T receiveTree(@Nullable T before, JsonReceiver jsonReceiver, RemotingContext context) {
        ReceiverContext ctx = new ReceiverContext(jsonReceiver, context);
        return ctx.receiveTree(before);
    }

    /**
     * The finally block merges newly seen object ids into the remoting context even if receiving
     * throws; forked contexts reach the three-argument overload instead, so only this top-level
     * call triggers the merge.
     */
    public <T extends Tree> T receiveTree(@Nullable T before) {
        try {
            //noinspection unchecked
            return (T) new OmniReceiver().receive(before, this);
        } finally {
            context.mergeNewObjectIds();
        }
    }
    
    /**
     * Checks run in this fixed order and the first assignable match wins, so a class assignable to
     * several of these types gets the earliest one; anything else throws IllegalStateException.
     */
    public <T extends Tree> Receiver<T> newReceiver(Class<? extends T> clazz) {
        if (Properties.class.isAssignableFrom(clazz)) {
            return (Receiver<T>) new PropertiesReceiver();
        }
        if (Xml.class.isAssignableFrom(clazz)) {
            return (Receiver<T>) new XmlReceiver();
        }
        if (Yaml.class.isAssignableFrom(clazz)) {
            return (Receiver<T>) new YamlReceiver();
        }
        if (Json.class.isAssignableFrom(clazz)) {
            // Fully qualified because the simple name JsonReceiver in this package is the event
            // transport, not the JSON tree receiver.
            return (Receiver<T>) new org.dorlerio.remote.json.JsonReceiver();
        }
        if (Cs.class.isAssignableFrom(clazz)) {
            return (Receiver<T>) new CSharpReceiver();
        }
        if (Py.class.isAssignableFrom(clazz)) {
            return (Receiver<T>) new PythonReceiver();
        }
        if (J.class.isAssignableFrom(clazz)) {
            return (Receiver<T>) new JavaReceiver();
        }
        if (ParseError.class.isAssignableFrom(clazz)) {
            return (Receiver<T>) new ParseErrorReceiver();
        }
        
        throw new IllegalStateException("Unsupported receiver type: " + clazz);
    }

    /**
     * Fork the current context with a new visitor and factory.
     * @param visitor the forked visitor
     * @param factory the forked factory
     * @return the forked context
     */
    public ReceiverContext fork(
            TreeVisitor<?, ReceiverContext> visitor,
            ReceiverFactory factory) {
        // The fork keeps the same receiver and remoting context, so it reads from the same event
        // stream and shares object ids with its parent.
        return new ReceiverContext(receiver, visitor, factory, context);
    }

    public static <T> T create(@Nullable T ignore, @Nullable Class<T> type, ReceiverContext ctx) {
        // type must be non-null or requireNonNull throws, and factory is set only on forked
        // contexts.
        return ctx.factory.create(requireNonNull(type), ctx);
    }
    
    public <T extends Tree> T receiveTree(@Nullable T before, @Nullable Class<? super T> type, ReceiverContext ctx) {
        //noinspection unchecked
        return before != null ? before.accept(visitor, ctx) : (T) factory.create(type, ctx);
    }

    public <T extends Tree> @Nullable T polymorphicReceiveTree(@Nullable T before) {
        DiffEvent event = receiver.receiveNode();
        switch (event.getEventType()) {
            case Add:
            case Update:
                // The event may carry no concrete type; for example, on an Update of a J tree with
                // no type sent, before.getClass() selects JavaReceiver.
                Class<T> treeType = event.getConcreteType();
                //noinspection unchecked,rawtypes
                Receiver<Tree> treeReceiver = newReceiver(
                        (Class) (treeType != null ? treeType : before.getClass()));
                ReceiverContext forked = treeReceiver.fork(this);
                // On Add the earlier tree is dropped so the forked factory builds a fresh node; on
                // Update the forked visitor rewrites before in place.
                return forked.receiveTree(event.getEventType() == EventType.Add ? null : before, treeType, forked);
            case Delete:
                return null;
        }
        // Events other than Add, Update and Delete leave the earlier tree as it is.
        return before;
    }
    
    public <T> @Nullable T receiveNode(
            @Nullable T before, DetailsReceiver<T> details) {
        var event = receiver.receiveNode();
        if (event.getEventType() == EventType.Delete) {
            return null;
        }
        if (event.getEventType() != EventType.NoChange) {
            // details may get a null before on Add and a null type when the event sent none.
            return details.receiveDetails(before, event.getConcreteType(), this);
        }
        return before;
    }

    public <T> T receiveNonNullNode(@Nullable T before, DetailsReceiver<T> details) {
        var event = receiver.receiveNode();
        @Nullable T node;
        if (event.getEventType() == EventType.Delete) {
            node = null;
        } else if (event.getEventType() != EventType.NoChange) {
            node = details.receiveDetails(before, event.getConcreteType(), this);
        } else {
            node = before;
        }
        // Unlike receiveNode, a Delete, or a NoChange with a null before, ends in a
        // NullPointerException instead of a null result.
        return requireNonNull(node);
    }
    
    public Markers receiveMarkers(@Nullable Markers before, @Nullable Class<Markers> ignore, ReceiverContext ctx) {
        // The id is read before the marker list, so the sender must write them in that order.
        var id = requireNonNull(receiveNonNullValue(before != null ? before.getId() : null, UUID.class));
        var afterMarkers = requireNonNull(RemoteUtils.receiveValues(before != null ? before.getMarkers() : null, Marker.class, ctx));
        // An existing Markers is updated through its withers; otherwise a new one is built from
        // the received id and list.
        return before != null ? before.withId(id).withMarkers(afterMarkers) : new Markers(id, afterMarkers);
    }

    public <T> List<T> receiveNonNullNodes(@Nullable List<T> before, DetailsReceiver<T> details) {
        return requireNonNull(RemoteUtils.receiveNodes(before, details, this));
    }

    public <T> @Nullable List<T> receiveNodes(@Nullable List<T> before, DetailsReceiver<T> details) {
        return RemoteUtils.receiveNodes(before, details, this);
    }
    
    public <T> @Nullable List<T> receiveValues(@Nullable List<T> before, Class<T> type) {
        return RemoteUtils.receiveValues(before, type, this);
    }

    public <T> @Nullable T receiveValue(@Nullable T before, Class<? extends T> type) {
        var event = receiver.receiveValue(type);
        switch (event.getEventType()) {
            case Add:
            case Update:
                // Add and Update both take the received message as is; the earlier value is not
                // consulted.
                return event.getMsg();
            case Delete:
                return null;
        }
        return before;
    }
    
    public <T> T receiveNonNullValue(@Nullable T before, Class<? extends T> type) {
        var event = receiver.receiveValue(type);
        switch (event.getEventType()) {
            case Add:
            case Update:
                return requireNonNull(event.getMsg());
            case Delete:
                // A Delete always throws here, since a null value is not allowed for this field.
                return requireNonNull((T) null);
        }
        return requireNonNull(before);
    }

    @FunctionalInterface
    public interface DetailsReceiver<T> {
        /**
         * type is the concrete type from the node event and may be null.
         */
        T receiveDetails(@Nullable T before, @Nullable Class<T> type, ReceiverContext ctx);
    }
}
