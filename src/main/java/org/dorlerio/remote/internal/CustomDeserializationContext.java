/*
 * A Jackson deserialization context that stores its object ids in a SharedObjectIdMap given at
 * construction, instead of a table owned by one context. Every context derived from it, through
 * copy, with, withCaches, createInstance or createDummyInstance, keeps the same map and the same
 * resolver-list reference. As a result, an id registered while reading one value is found again by
 * later reads that share the map. findObjectId returns the entry already in the map for a key. On
 * a miss it creates an entry, attaches a resolver taken from the resolver list or newly made, and
 * records the entry in the map.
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

/**
 * A customized version of {@link DefaultDeserializationContext} that keeps its
 * object ids in a {@link SharedObjectIdMap}.
 */
public final class CustomDeserializationContext extends DefaultDeserializationContext {
    /**
     * Shared by reference with every context derived from this one, so id entries outlive a single
     * read.
     */
    private final SharedObjectIdMap _objectIds;

    /**
     * Resolvers used for resolving Object Ids.
     *
     * Not synchronized; assumed to be used by a single thread only.
     */
    private @Nullable List<ObjectIdResolver> _objectIdResolvers;

    /*
     **********************************************************
     * Life-cycle
     **********************************************************
     */
    public CustomDeserializationContext(final SharedObjectIdMap sharedObjectIdMap) {
        // Starts from the library's bean deserializer factory and a new, empty deserializer cache;
        // each derived constructor below keeps the source's state instead.
        super(BeanDeserializerFactory.instance, new DeserializerCache());
        _objectIds = sharedObjectIdMap;
    }

    /**
     * Like each constructor taking a source context, this copies both the shared map and the
     * resolver-list reference. Resolvers added later through either context are seen by both. If
     * the source had no list yet, each context later creates its own list.
     */
    public CustomDeserializationContext(final CustomDeserializationContext src,
                                        final DeserializerFactory factory) {
        super(src, factory);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    public CustomDeserializationContext(final CustomDeserializationContext src,
                                        final CacheProvider cacheProvider) {
        super(src, cacheProvider);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    /**
     * Constructor used for creating actual per-deserialization instances
     */
    public CustomDeserializationContext(final CustomDeserializationContext src,
                                        final DeserializationConfig config,
                                        final JsonParser p,
                                        final InjectableValues values) {
        // Reached through createInstance for each read, so every read sees the ids already stored
        // in the shared map.
        super(src, config, p, values);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    public CustomDeserializationContext(final CustomDeserializationContext src,
                                        final DeserializationConfig config) {
        super(src, config);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    /**
     * Copy-constructor
     */
    public CustomDeserializationContext(final CustomDeserializationContext src) {
        super(src);
        _objectIds = src._objectIds;
        _objectIdResolvers = src._objectIdResolvers;
    }

    /*
     **********************************************************
     * Abstract methods impls, copying, changing
     **********************************************************
     */
    @Override
    public DefaultDeserializationContext copy() {
        return new CustomDeserializationContext(this);
    }

    @Override
    public DefaultDeserializationContext with(final DeserializerFactory factory) {
        return new CustomDeserializationContext(this, factory);
    }

    @Override
    public DefaultDeserializationContext withCaches(final CacheProvider cacheProvider) {
        return new CustomDeserializationContext(this, cacheProvider);
    }

    @Override
    public DefaultDeserializationContext createInstance(final DeserializationConfig config,
                                                        final JsonParser p,
                                                        final InjectableValues values) {
        return new CustomDeserializationContext(this, config, p, values);
    }

    @Override
    public DefaultDeserializationContext createDummyInstance(final DeserializationConfig config) {
        return new CustomDeserializationContext(this, config);
    }

    @Override
    public @Nullable ReadableObjectId findObjectId(final @Nullable Object id, final ObjectIdGenerator<?> gen, final ObjectIdResolver resolverType) {
        // A null id yields no entry and records nothing in the map.
        if (id == null) {
            return null;
        }
        // The key combines the id with the generator's type and scope, so the same id value under
        // a different scope maps to a different entry.
        final ObjectIdGenerator.IdKey key = gen.key(id);
        // A hit is returned as is, even when another context created it, and keeps the resolver it
        // was given then.
        ReadableObjectId entry = _objectIds.get(key);
        if (entry != null) {
            return entry;
        }
        // Reuse a compatible resolver if one exists, otherwise create and remember a new one
        ObjectIdResolver resolver = null;
        // The first resolver in list order whose canUseFor accepts the requested type is reused.
        if (_objectIdResolvers != null) {
            for (final ObjectIdResolver res : _objectIdResolvers) {
                if (res.canUseFor(resolverType)) {
                    resolver = res;
                    break;
                }
            }
        } else {
            // The list is created lazily on the first miss; 8 is only its initial capacity.
            _objectIdResolvers = new ArrayList<>(8);
        }
        if (resolver == null) {
            // A new resolver is bound to this context and appended, so later misses with the same
            // resolver type reuse it.
            resolver = resolverType.newForDeserialization(this);
            _objectIdResolvers.add(resolver);
        }
        // The new entry is stored in the shared map, so a later findObjectId for the same key
        // returns this exact entry.
        entry = createReadableObjectId(key);
        entry.setResolver(resolver);
        _objectIds.put(key, entry);
        return entry;
    }
}
