/*
 * Resolves Jackson object ids while reading against a SharedObjectIdMap that outlives any single
 * read, so an id seen in an earlier read or write can resolve to the same object again. Each
 * context Jackson derives through copy, with, withCaches, createInstance or createDummyInstance is
 * built by a copy constructor. That constructor carries over the same map and resolver list and
 * keeps this subclass in use. findObjectId first consults the shared map; on a miss it picks or
 * creates a resolver and records a new ReadableObjectId in the map's staged part until
 * SharedObjectIdMap.merge runs.
 */
package org.dorlerio.remote.internal;

import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.annotation.ObjectIdResolver;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.cfg.CacheProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.DeserializerCache;
import com.fasterxml.jackson.databind.deser.DeserializerFactory;
import com.fasterxml.jackson.databind.deser.impl.ReadableObjectId;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class CustomDeserializationContext extends DefaultDeserializationContext {

    /**
     * Shared by reference with every context derived from this one; entries added here stay staged
     * until merged.
     */
    private final SharedObjectIdMap _objectIds;

    /**
     * Resolvers reused across ids; null until the first lookup that misses the shared map, then
     * allocated lazily. Copies take the same list reference, so a copy made after allocation adds
     * to the same list.
     */
    private @Nullable List<ObjectIdResolver> _objectIdResolvers;

    /**
     * Root context built on the default bean deserializer factory with a fresh deserializer cache.
     */
    public CustomDeserializationContext(SharedObjectIdMap sharedObjectIdMap) {
        super(BeanDeserializerFactory.instance, new DeserializerCache());
        _objectIds = sharedObjectIdMap;
    }

    public CustomDeserializationContext(CustomDeserializationContext src, DeserializerFactory factory) {
        super(src, factory);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    public CustomDeserializationContext(CustomDeserializationContext src, CacheProvider cacheProvider) {
        super(src, cacheProvider);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    public CustomDeserializationContext(CustomDeserializationContext src, DeserializationConfig config, JsonParser p, InjectableValues values) {
        super(src, config, p, values);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    public CustomDeserializationContext(CustomDeserializationContext src, DeserializationConfig config) {
        super(src, config);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    public CustomDeserializationContext(CustomDeserializationContext src) {
        super(src);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    @Override
    public DefaultDeserializationContext copy() {
        return new CustomDeserializationContext(this);
    }

    @Override
    public DefaultDeserializationContext with(DeserializerFactory factory) {
        return new CustomDeserializationContext(this, factory);
    }

    @Override
    public DefaultDeserializationContext withCaches(CacheProvider cacheProvider) {
        return new CustomDeserializationContext(this, cacheProvider);
    }

    /**
     * Jackson derives a new context for each read from this blueprint; building the subclass here
     * keeps findObjectId and the shared map in effect.
     */
    @Override
    public DefaultDeserializationContext createInstance(DeserializationConfig config, JsonParser p, InjectableValues values) {
        return new CustomDeserializationContext(this, config, p, values);
    }

    @Override
    public DefaultDeserializationContext createDummyInstance(DeserializationConfig config) {
        return new CustomDeserializationContext(this, config);
    }

    @Override
    public @Nullable ReadableObjectId findObjectId(@Nullable Object id, ObjectIdGenerator<?> gen, ObjectIdResolver resolverType) {
        // A null id has no entry and gets no resolver.
        if (id == null) {
            return null;
        }
        ObjectIdGenerator.IdKey key = gen.key(id);
        // A hit in either the staged or the committed map returns the existing entry, so a forward
        // reference and its definition share one ReadableObjectId.
        ReadableObjectId entry = _objectIds.get(key);
        if (entry != null) {
            return entry;
        }
        ObjectIdResolver resolver = null;
        if (_objectIdResolvers != null) {
            for (ObjectIdResolver res : _objectIdResolvers) {
                // The first resolver whose canUseFor accepts resolverType is reused.
                if (res.canUseFor(resolverType)) {
                    resolver = res;
                    break;
                }
            }
        } else {
            _objectIdResolvers = new ArrayList<ObjectIdResolver>(8);
        }
        // No match, or the list was just created: build a resolver from resolverType and keep it
        // for later ids.
        if (resolver == null) {
            resolver = resolverType.newForDeserialization(this);
            _objectIdResolvers.add(resolver);
        }
        entry = createReadableObjectId(key);
        entry.setResolver(resolver);
        // Stored in the staged map; SharedObjectIdMap.merge later commits it and adds the reverse
        // object-to-id entry once it resolves.
        _objectIds.put(key, entry);
        return entry;
    }
}
