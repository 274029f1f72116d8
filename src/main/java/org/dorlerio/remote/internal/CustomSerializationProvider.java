/*
 * A Jackson serializer provider that records each object's WritableObjectId in a SharedObjectIdMap
 * shared with every provider derived from it. findObjectId returns the id already recorded for a
 * POJO. Otherwise it builds one from a generator: either an existing generator that canUseFor the
 * requested type, or a new integer-sequence generator whose first value is the current size of the
 * map's idToObject. resetGenerators empties only the generator list and keeps the recorded ids.
 * After a reset, new ids continue from the size of the shared map rather than restarting at zero.
 */
package org.dorlerio.remote.internal;

import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.cfg.CacheProvider;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.SerializerFactory;
import com.fasterxml.jackson.databind.ser.impl.WritableObjectId;

import java.util.ArrayList;

/**
 * A customized version of {@link DefaultSerializerProvider} that resets the
 * {@link ObjectIdGenerator} between runs.
 */
public final class CustomSerializationProvider
    extends DefaultSerializerProvider {

    /*
     **********************************************************
     * Configuration, lifecycle
     **********************************************************
     */
    private final SharedObjectIdMap _seenObjectIds;

    /**
     * Uses the default provider setup and keeps the given map for all providers derived from this
     * one.
     */
    public CustomSerializationProvider(final SharedObjectIdMap sharedObjectIdMap) {
        super();
        _seenObjectIds = sharedObjectIdMap;
    }

    public CustomSerializationProvider(final CustomSerializationProvider src,
                                       final SerializationConfig config,
                                       final SerializerFactory jsf) {
        super(src, config, jsf);
        _seenObjectIds = src._seenObjectIds;
    }

    public CustomSerializationProvider(final CustomSerializationProvider src,
                                       final CacheProvider cacheProvider) {
        super(src, cacheProvider);
        _seenObjectIds = src._seenObjectIds;
    }

    /**
     * Copy-constructor
     */
    public CustomSerializationProvider(final CustomSerializationProvider src) {
        super(src);
        _seenObjectIds = src._seenObjectIds;
    }

    @Override
    public DefaultSerializerProvider copy() {
        return new CustomSerializationProvider(this);
    }

    @Override
    public DefaultSerializerProvider createInstance(final SerializationConfig config,
                                                    final SerializerFactory jsf) {
        return new CustomSerializationProvider(this, config, jsf);
    }

    @Override
    public DefaultSerializerProvider withCaches(final CacheProvider cacheProvider) {
        return new CustomSerializationProvider(this, cacheProvider);
    }

    @Override
    public WritableObjectId findObjectId(final Object forPojo, final ObjectIdGenerator<?> generatorType) {
        // An object that already has an id, given by this or any provider sharing the map, gets
        // that same id back.
        WritableObjectId oid = _seenObjectIds.get(forPojo);
        if (oid != null) {
            return oid;
        }
        ObjectIdGenerator<?> generator = null;
        // The generator list is inherited from DefaultSerializerProvider; the first generator
        // whose canUseFor accepts the requested type is reused.
        if (_objectIdGenerators != null) {
            final int len = _objectIdGenerators.size();
            for (int i = 0; i < len; ++i) {
                final ObjectIdGenerator<?> gen = _objectIdGenerators.get(i);
                if (gen.canUseFor(generatorType)) {
                    generator = gen;
                    break;
                }
            }
        } else { // first time, must create
            _objectIdGenerators = new ArrayList<>(8);
        }
        if (generator == null) {
            // The sequence starts at the map's current idToObject size. For example, with 5
            // entries there, the first id this generator hands out is 5, so it does not collide
            // with the ids already recorded.
            generator = new ObjectIdGenerators.IntSequenceGenerator(generatorType.getScope(), _seenObjectIds.idToObject.size());
            _objectIdGenerators.add(generator);
        }
        oid = new WritableObjectId(generator);
        // The id is recorded before being returned, so a second lookup of the same object takes
        // the early-return path above.
        _seenObjectIds.put(forPojo, oid);
        return oid;
    }

    /**
     * Only the generators are dropped; the shared map keeps every recorded object id. The next
     * miss therefore creates a fresh generator starting at the map's size.
     */
    public void resetGenerators() {
        if (_objectIdGenerators != null) {
            _objectIdGenerators.clear();
        }
    }
}
