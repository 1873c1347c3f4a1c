package com.viaversion.viafabricplus.bedrock.render;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * What each equipment slot of one avatar shows, and since when, so animations of newly equipped
 * items start from their beginning.
 */
final class BedrockEquipmentCache<T> {
    private final Map<EquipmentSlot, Entry<T>> entries = new EnumMap<>(EquipmentSlot.class);

    /**
     * Keeps the slot's entry while its key stays equal; a new key starts a new entry at ageTicks
     * from the supplier's value. A null key, or a null value, empties the slot and gives null.
     */
    Entry<T> update(final EquipmentSlot slot, final Object key, final float ageTicks, final Supplier<T> value) {
        if (key == null) {
            this.entries.remove(slot);
            return null;
        }
        final Entry<T> current = this.entries.get(slot);
        if (current != null && Objects.equals(current.key, key)) return current;
        final T created = value.get();
        if (created == null) {
            this.entries.remove(slot);
            return null;
        }
        final Entry<T> entry = new Entry<>(key, ageTicks, created);
        this.entries.put(slot, entry);
        return entry;
    }

    record Entry<T>(Object key, float startTicks, T value) {
        /** Seconds since the entry started. */
        float elapsed(final float ageTicks) {
            return Math.max(0.0F, ageTicks - this.startTicks) / 20.0F;
        }
    }
}
