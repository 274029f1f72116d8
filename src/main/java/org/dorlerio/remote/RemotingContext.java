package org.dorlerio.remote;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.remote.internal.CustomDeserializationContext;
import org.dorlerio.remote.internal.CustomSerializationProvider;
import org.dorlerio.remote.internal.PathModule;
import org.dorlerio.remote.internal.SharedObjectIdMap;

public final class RemotingContext {
    private final boolean debug;
    private final ClassLoader classLoader;
    /**
     * One map is shared by the serializer and the deserialization context, so both directions
     * resolve the same object ids.
     */
    private final SharedObjectIdMap sharedObjectIdMap = new SharedObjectIdMap();

    private @Nullable ObjectMapper mapper;

    /**
     * The source files last sent or received, by id: the other end may send a file as a diff
     * against one of them.
     */
    private final Map<UUID, PlainSourceFile> exchangedTrees = new HashMap<>();

    public RemotingContext(ClassLoader classLoader, boolean debug) {
        this.classLoader = classLoader;
        this.debug = debug;
    }
    
    /**
     * Built on first use and cached. Every later call returns the same mapper.
     */
    public ObjectMapper objectMapper() {
        if (mapper == null) {
            CBORFactory f = new CBORFactory();
            ObjectMapper m = new ObjectMapper(f,
                    new CustomSerializationProvider(sharedObjectIdMap),
                    new CustomDeserializationContext(sharedObjectIdMap))
                    .setConstructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                    .registerModule(new ParameterNamesModule())
                    .registerModule(new JavaTimeModule())
                    .registerModule(new PathModule())
                    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // Class names in the stream resolve through the supplied class loader. findClass
            // relies on this as well.
            m.setTypeFactory(TypeFactory.defaultInstance().withClassLoader(classLoader));
            // Enums travel as ordinal indexes. Both ends must keep the same constant order, or
            // values decode as the wrong constant.
            m.enable(SerializationFeature.WRITE_ENUMS_USING_INDEX);
            // Serialization goes through fields, never getters. Only public creators are used to
            // build objects.
            mapper = m.setVisibility(m.getSerializationConfig().getDefaultVisibilityChecker()
                    .withCreatorVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                    .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
        }
        return mapper;
    }

    public boolean debug() {
        return debug;
    }

    /**
     * Create a new sender.
     */
    public JsonSender newSender(OutputStream out) {
        return new JsonSender(out, this);
    }

    /**
     * Create a new sender.
     */
    public JsonSender newSender(JsonGenerator generator) {
        return new JsonSender(generator, this);
    }

    /**
     * Create a new sender context, combine the sender and remoting context.
     * @param out the raw bytes to send to the remote
     * @return a new sender context.
     */
    public SenderContext newSenderContext(OutputStream out) {
        return new SenderContext(newSender(out), this);
    }

    /**
     * Create a new sender context, combine the sender and remoting context.
     * @param generator the generator writing to the remote
     * @return a new sender context.
     */
    public SenderContext newSenderContext(JsonGenerator generator) {
        return new SenderContext(newSender(generator), this);
    }

    /**
     * Create a new receiver.
     */
    public JsonReceiver newReceiver(InputStream in) {
        return new JsonReceiver(in, this);
    }

    /**
     * Create a new receiver.
     */
    public JsonReceiver newReceiver(JsonParser parser) {
        return new JsonReceiver(parser, this);
    }

    /**
     * Create a new receiver context.
     * @param parser raw bytes to be received
     * @return A new context for receiving the bytes.
     */
    public ReceiverContext newReceiverContext(CBORParser parser) {
        return new ReceiverContext(new JsonReceiver(parser, this), this);
    }
    
    /**
     * This forces the mapper to be created if it does not exist yet.
     */
    public <T> Class<T> findClass(String className) throws ClassNotFoundException {
        //noinspection unchecked
        return (Class<T>) objectMapper().getTypeFactory().findClass(className);
    }

    /**
     * Keeps the ids and folds newly seen ones into the shared map. Generators are only reset once
     * the mapper has been built.
     */
    void mergeNewObjectIds() {
        sharedObjectIdMap.merge();
    
        if (mapper != null) {
            ((CustomSerializationProvider) mapper.getSerializerProvider()).resetGenerators();
        }
    }

    /**
     * Unlike mergeNewObjectIds, this drops every known id, so later exchanges start without shared
     * references.
     */
    public void reset() {
        sharedObjectIdMap.clear();
        exchangedTrees.clear();
        if (mapper != null) {
            ((CustomSerializationProvider) mapper.getSerializerProvider()).resetGenerators();
        }
    }

    void rememberTree(PlainSourceFile tree) {
        exchangedTrees.put(tree.getId(), tree);
    }

    @Nullable PlainSourceFile exchangedTree(UUID id) {
        return exchangedTrees.get(id);
    }
}
