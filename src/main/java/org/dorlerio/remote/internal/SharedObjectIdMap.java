/*
 * Holds object-id mappings shared by the custom serializer provider and deserialization context,
 * split into committed and staged maps. get looks in the staged map first and then the committed
 * one, while put writes only to the staged map. merge commits staged entries and also adds the
 * reverse direction. Each staged written object that has an id gains a readable entry, and each
 * staged read id that resolves gains a writable entry marked as already written. Private Jackson
 * fields are set by reflection to build those reverse entries.
 */
package org.dorlerio.remote.internal;

import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.annotation.ObjectIdResolver;
import com.fasterxml.jackson.annotation.SimpleObjectIdResolver;
import com.fasterxml.jackson.databind.deser.impl.ReadableObjectId;
import com.fasterxml.jackson.databind.ser.impl.WritableObjectId;
import lombok.SneakyThrows;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public final class SharedObjectIdMap {
    /**
     * One resolver shared by all readable entries that merge derives.
     */
    private final ObjectIdResolver resolver = new SimpleObjectIdResolver();
    private static @Nullable Field writableObjectIdWritten;
    private static Field readableObjectItem;

    /**
     * Identity-keyed, so two equal but distinct objects keep separate ids.
     */
    final transient IdentityHashMap<Object, WritableObjectId> objectToId = new IdentityHashMap<>();
    final transient LinkedHashMap<ObjectIdGenerator.IdKey, ReadableObjectId> idToObject = new LinkedHashMap<>();

    /**
     * Staged entries, visible to get at once but reaching the committed maps only through merge.
     */
    final transient IdentityHashMap<Object, WritableObjectId> newObjectToId = new IdentityHashMap<>();
    final transient LinkedHashMap<ObjectIdGenerator.IdKey, ReadableObjectId> newIdToObject = new LinkedHashMap<>();

    static {
        // A missing field stops the lookup and leaves the remaining fields null, and the builders
        // below then throw from requireNonNull.
        try {
            writableObjectIdWritten = WritableObjectId.class.getDeclaredField("idWritten");
            writableObjectIdWritten.setAccessible(true);
            readableObjectItem = ReadableObjectId.class.getDeclaredField("_item");
            readableObjectItem.setAccessible(true);
        } catch (NoSuchFieldException ignored) {
            // ignore
        }
    }

    public WritableObjectId get(Object pojo) {
        WritableObjectId id = newObjectToId.get(pojo);
        return id != null ? id : objectToId.get(pojo);
    }

    public ReadableObjectId get(ObjectIdGenerator.IdKey key) {
        ReadableObjectId object = newIdToObject.get(key);
        return object != null ? object : idToObject.get(key);
    }

    public void put(Object pojo, WritableObjectId oid) {
        newObjectToId.put(pojo, oid);
    }

    public void put(ObjectIdGenerator.IdKey key, ReadableObjectId entry) {
        newIdToObject.put(key, entry);
    }

    public void merge() {
        objectToId.putAll(newObjectToId);
        for (Map.Entry<Object, WritableObjectId> entry : newObjectToId.entrySet()) {
            WritableObjectId oid = entry.getValue();
            // An object whose id was never generated has nothing to index by, so it gets no
            // readable entry.
            if (oid.id != null) {
                ObjectIdGenerator.IdKey key = oid.generator.key(oid.id);
                idToObject.put(key, getReadableObjectId(key, entry.getKey()));
            }
        }
        newObjectToId.clear();

        // Runs after the first loop, so a read entry replaces a derived one with the same key.
        idToObject.putAll(newIdToObject);
        for (Map.Entry<ObjectIdGenerator.IdKey, ReadableObjectId> entry : newIdToObject.entrySet()) {
            ReadableObjectId oid = entry.getValue();
            // Unresolved forward references are skipped.
            Object resolved = oid.resolve();
            if (resolved != null) {
                // Also replaces any writable entry committed for the same object just above.
                objectToId.put(resolved, getWritableObjectId(entry.getKey()));
            }
        }
        newIdToObject.clear();
    }

    @SneakyThrows
    private ReadableObjectId getReadableObjectId(ObjectIdGenerator.IdKey key, Object value) {
        // resolve is overridden to return the stored object directly.
        ReadableObjectId readableObjectId = new ReadableObjectId(key) {
            @Override
            public Object resolve() {
                return value;
            }
        };
        readableObjectId.setResolver(resolver);

        // Also fills the private _item field so the entry holds the object as one Jackson resolved
        // itself would.
        Objects.requireNonNull(readableObjectItem).set(readableObjectId, value);
        return readableObjectId;
    }

    @SneakyThrows
    private static WritableObjectId getWritableObjectId(ObjectIdGenerator.IdKey key) {
        // No generator is needed, since the id is already known.
        WritableObjectId writableObjectId = new WritableObjectId(null);
        writableObjectId.id = key.key;
        // With idWritten set, Jackson's writeAsId emits just the id, so the object is written as a
        // reference to the one read earlier.
        Objects.requireNonNull(writableObjectIdWritten).set(writableObjectId, true);
        return writableObjectId;
    }

    /**
     * Drops committed and staged entries alike.
     */
    public void clear() {
        objectToId.clear();
        idToObject.clear();
        newObjectToId.clear();
        newIdToObject.clear();
    }
}
