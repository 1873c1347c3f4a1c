/*
 * Tracks per-connection entity property definitions and per-entity overrides of synced property
 * values. Definitions are keyed by entity id and come from addEntity or from definition tags;
 * overrides are keyed by an entity's unique id and property index and hold only ints or floats.
 * applyOverrides merges the overrides into copies of a synced EntityProperties snapshot, so the
 * snapshot passed in is not modified.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntOpenHashMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectOpenHashMap;
import com.viaversion.viaversion.libs.fastutil.objects.Object2ObjectOpenHashMap;
import com.viaversion.viaversion.util.Key;

import net.draberia.viabedrock.api.model.entity.properties.EntityPropertyList;
import net.draberia.viabedrock.protocol.model.EntityProperties;

public class EntityPropertyTracker extends StoredObject {

    /**
     * Keyed by the id string as given: addFromTag namespaces ids with Key.namespaced before
     * storing, while addEntity stores the id unchanged.
     */
    private final Object2ObjectOpenHashMap<String, EntityPropertyList> entities = new Object2ObjectOpenHashMap<>();
    /**
     * Maps an entity's unique id to property index to override value.
     */
    private final Long2ObjectMap<Int2ObjectMap<Number>> overrides = new Long2ObjectOpenHashMap<>();

    public EntityPropertyTracker(final UserConnection user) {
        super(user);
    }

    public void addEntity(final String entityId, final EntityPropertyList properties) {
        this.entities.put(entityId, properties);
    }

    /** Registers the property list of an entity definition tag, using the fallback id when the tag declares no type */
    public boolean addFromTag(final Tag tag, final String entityIdFallback) {
        if (!(tag instanceof final CompoundTag definition)) return false;

        final String declaredId = definition.getString("type");
        final String id = declaredId != null ? declaredId : entityIdFallback;
        // A declared but blank type is not replaced by the fallback; the tag is rejected.
        if (id == null || id.isBlank()) return false;

        final EntityPropertyList properties = EntityPropertyList.fromTag(definition).orElse(null);
        // A tag that yields no property list is rejected and nothing is stored.
        if (properties == null) return false;

        this.addEntity(Key.namespaced(id), properties);
        return true;
    }

    public EntityPropertyList getEntityProperties(final String entityId) {
        return this.entities.get(entityId);
    }

    public void setOverride(final long uniqueId, final int propertyIndex, final Number value) {
        // Only Integer or Float is accepted because applyOverrides matches overrides to int or
        // float properties by their type.
        if (!(value instanceof Integer || value instanceof Float)) throw new IllegalArgumentException("Property overrides hold an int or a float");
        this.overrides.computeIfAbsent(uniqueId, k -> new Int2ObjectOpenHashMap<>()).put(propertyIndex, value);
    }

    public void removeOverride(final long uniqueId, final int propertyIndex) {
        final Int2ObjectMap<Number> entity = this.overrides.get(uniqueId);
        if (entity == null) return;
        entity.remove(propertyIndex);
        // Dropping the emptied inner map lets applyOverrides return the synced snapshot as is.
        if (entity.isEmpty()) this.overrides.remove(uniqueId);
    }

    public void clearOverrides(final long uniqueId) {
        this.overrides.remove(uniqueId);
    }

    /** Applies this entity's overrides to the synced properties where the override's type matches the property's type */
    public EntityProperties applyOverrides(final long uniqueId, final EntityProperties synced) {
        final Int2ObjectMap<Number> entity = this.overrides.get(uniqueId);
        if (entity == null) return synced;

        // Only indices already present in synced are replaced; an override for an index it lacks
        // is not added. Example: ints {0:1} and floats {1:0.5} with overrides {0:7, 1:3 as
        // Integer} give ints {0:7} and floats {1:0.5}, since 3 is not a Float.
        final Int2IntMap ints = new Int2IntOpenHashMap(synced.intProperties());
        for (final Int2IntMap.Entry value : ints.int2IntEntrySet()) {
            if (entity.get(value.getIntKey()) instanceof final Integer override) value.setValue(override);
        }
        final Int2ObjectMap<Float> floats = new Int2ObjectOpenHashMap<>(synced.floatProperties());
        for (final Int2ObjectMap.Entry<Float> value : floats.int2ObjectEntrySet()) {
            if (entity.get(value.getIntKey()) instanceof final Float override) value.setValue(override);
        }
        return new EntityProperties(ints, floats);
    }

}
