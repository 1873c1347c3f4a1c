/*
 * Parses Bedrock item identity, use and animation metadata from a stack's custom data tag. Each
 * parse is cached per CustomData instance in a weak-keyed map, so an entry disappears once its key
 * is otherwise unreachable, and clear() drops them all.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.draberia.viabedrock.protocol.model.ItemAnimationData;

/// Native item identity and animation metadata stored on a translated item stack.
public record BedrockItemMetadata(
    String identifier,
    ItemAnimationData animation,
    Boolean retainsAirUse,
    boolean releaseOnStop
) {

    /**
     * Returned for null custom data, with no identifier and no animation data.
     */
    private static final BedrockItemMetadata EMPTY = new BedrockItemMetadata(null, ItemAnimationData.EMPTY, null, false);
    /**
     * Guava weak keys compare by identity, so equal but distinct CustomData instances are each
     * parsed once.
     */
    private static final Map<CustomData, BedrockItemMetadata> CACHE = new MapMaker().weakKeys().makeMap();

    public static BedrockItemMetadata get(final CustomData data) {
        // computeIfAbsent ensures each CustomData instance is read at most once until it is
        // collected or the cache is cleared.
        return data == null ? EMPTY : CACHE.computeIfAbsent(data, BedrockItemMetadata::read);
    }

    private static BedrockItemMetadata read(final CustomData data) {
        final CompoundTag tag = data.copyTag();
        final String identifier = tag.getString("viabedrock:item_identifier").orElse(null);
        // A negative use duration is discarded as null.
        final Integer useDuration = tag.getInt("viabedrock:item_use_duration").filter(value -> value >= 0).orElse(null);
        final CompoundTag animation = tag.getCompoundOrEmpty("viabedrock:item_animation");
        // List entries that are not strings are dropped.
        final List<String> tags = animation.getListOrEmpty("tags").stream().flatMap(value -> value.asString().stream()).toList();
        final Integer swingTicks = animation.getInt("swing_duration_ticks").orElse(null);
        // Kinetic data exists only when its compound is present, and any field missing inside it
        // becomes 0.
        final ItemAnimationData.KineticWeapon kinetic = animation.getCompound("kinetic_weapon").map(value -> new ItemAnimationData.KineticWeapon(
            value.getIntOr("delay", 0),
            value.getIntOr("damage_duration", 0),
            value.getIntOr("knockback_duration", 0),
            value.getIntOr("dismount_duration", 0)
        )).orElse(null);
        // A missing air-use flag stays null, which is distinct from false. A missing release flag
        // becomes false.
        return new BedrockItemMetadata(identifier, new ItemAnimationData(
            useDuration,
            tags,
            swingTicks,
            kinetic,
            animation.getBooleanOr("wearable_armor", false)
        ), tag.getBoolean("viabedrock:item_air_use").orElse(null), tag.getBoolean("viabedrock:item_use_release").orElse(false));
    }

    public static void clear() {
        CACHE.clear();
    }
}
