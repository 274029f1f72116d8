/*
 * Assigns Jackson object ids while writing from a SharedObjectIdMap shared across writes, so an
 * object already written or read earlier maps to the same WritableObjectId instead of a fresh one.
 * Derived providers made by copy, createInstance and withCaches keep the same map. findObjectId
 * looks the object up by identity; on a miss it attaches an integer sequence generator and stages
 * a new id. resetGenerators drops the cached generators, so the next miss starts numbering from
 * the current committed count.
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

public final class CustomSerializationProvider extends DefaultSerializerProvider {

    /**
     * Same instance across all derived providers; lookups are by object identity.
     */
    private final SharedObjectIdMap _seenObjectIds;

    public CustomSerializationProvider(SharedObjectIdMap sharedObjectIdMap) {
        _seenObjectIds = sharedObjectIdMap;
    }

    public CustomSerializationProvider(CustomSerializationProvider src, SerializationConfig config, SerializerFactory jsf) {
        super(src, config, jsf);
        _seenObjectIds = src._seenObjectIds;
    }

    public CustomSerializationProvider(CustomSerializationProvider src, CacheProvider cacheProvider) {
        super(src, cacheProvider);
        _seenObjectIds = src._seenObjectIds;
    }

    public CustomSerializationProvider(CustomSerializationProvider src) {
        super(src);
        _seenObjectIds = src._seenObjectIds;
    }

    @Override
    public DefaultSerializerProvider copy() {
        return new CustomSerializationProvider(this);
    }

    @Override
    public DefaultSerializerProvider createInstance(SerializationConfig config, SerializerFactory jsf) {
        return new CustomSerializationProvider(this, config, jsf);
    }

    @Override
    public DefaultSerializerProvider withCaches(CacheProvider cacheProvider) {
        return new CustomSerializationProvider(this, cacheProvider);
    }

    @Override
    public WritableObjectId findObjectId(Object forPojo, ObjectIdGenerator<?> generatorType) {
        WritableObjectId oid = _seenObjectIds.get(forPojo);
        if (oid != null) {
            return oid;
        }
        ObjectIdGenerator<?> generator = null;
        if (_objectIdGenerators != null) {
            // Reuse the first cached generator that can serve generatorType.
            for (int i = 0, len = _objectIdGenerators.size(); i < len; ++i) {
                ObjectIdGenerator<?> gen = _objectIdGenerators.get(i);
                if (gen.canUseFor(generatorType)) {
                    generator = gen;
                    break;
                }
            }
        } else {
            _objectIdGenerators = new ArrayList<>(8);
        }
        if (generator == null) {
            // Always an IntSequenceGenerator whatever generatorType is, starting at the number of
            // committed ids; for example, with 3 ids committed the next new object gets id 3.
            generator = new ObjectIdGenerators.IntSequenceGenerator(generatorType.getScope(), _seenObjectIds.idToObject.size());

            _objectIdGenerators.add(generator);
        }
        oid = new WritableObjectId(generator);
        // Staged until SharedObjectIdMap.merge commits it.
        _seenObjectIds.put(forPojo, oid);
        return oid;
    }

    @Override
    public void resetGenerators() {
        // Null until the first findObjectId miss.
        if (_objectIdGenerators != null) {
            _objectIdGenerators.clear();
        }
    }
}
