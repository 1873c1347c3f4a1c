/*
 * Reads animation-related item data from a network component compound into an immutable record and
 * writes it back as a compact NBT tag. fromNetworkComponents collects item tags, swing duration,
 * kinetic-weapon timings and whether the item is worn in an armor slot. It falls back to null, 0
 * or false when a component is missing or malformed. renderTag emits only the fields that are set.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public record ItemAnimationData(Integer useDurationTicks, List<String> tags, Integer swingDurationTicks, KineticWeapon kineticWeapon, boolean wearableArmor) {
    public static final ItemAnimationData EMPTY = new ItemAnimationData(null, List.of(), null, null, false);

    public ItemAnimationData {
        // Removes duplicate tags while keeping the order of first occurrence.
        tags = List.copyOf(new LinkedHashSet<>(tags));
    }

    public static ItemAnimationData fromNetworkComponents(final CompoundTag components) {
        final ListTag<StringTag> compiledTags = components.getListTag("item_tags", StringTag.class);
        final List<String> tags = compiledTags == null ? List.of() : compiledTags.getValue().stream().map(StringTag::getValue).toList();
        Integer swingTicks = null;
        if (components.get("minecraft:swing_duration") instanceof final CompoundTag swing && swing.get("value") instanceof final NumberTag duration) {
            // Multiplies the value by 20 and truncates, so 0.25 gives 5. NaN, infinite, negative
            // or too-large results leave the duration null.
            final float ticks = duration.asFloat() * 20F;
            if (Float.isFinite(ticks) && ticks >= 0 && ticks < Integer.MAX_VALUE) swingTicks = (int) ticks;
        }
        KineticWeapon kinetic = null;
        // The weapon data sits in a compound nested under the same key inside the outer compound.
        if (components.get("minecraft:kinetic_weapon") instanceof final CompoundTag wrapper && wrapper.get("minecraft:kinetic_weapon") instanceof final CompoundTag weapon) {
            kinetic = new KineticWeapon(
                integer(weapon, "delay", 0, 0xFFFF), duration(weapon, "damage_conditions"),
                duration(weapon, "knockback_conditions"), duration(weapon, "dismount_conditions")
            );
        }
        return new ItemAnimationData(ItemUseDuration.fromNetworkComponents(components), tags, swingTicks, kinetic, wearableArmor(components));
    }

    private static boolean wearableArmor(final CompoundTag components) {
        if (components.get("minecraft:wearable") instanceof final CompoundTag wearable && wearable.get("slot") instanceof final StringTag slot) {
            // Compared case-insensitively, so any casing of the five armor slots counts.
            return switch (slot.getValue().toLowerCase(Locale.ROOT)) {
                case "slot.armor.head", "slot.armor.chest", "slot.armor.legs", "slot.armor.feet", "slot.armor.body" -> true;
                default -> false;
            };
        }
        return false;
    }

    private static int duration(final CompoundTag weapon, final String condition) {
        // A missing condition gives 0; a present one reads max_duration within the short range.
        return weapon.get(condition) instanceof final CompoundTag data ? integer(data, "max_duration", Short.MIN_VALUE, Short.MAX_VALUE) : 0;
    }

    private static int integer(final CompoundTag data, final String name, final int min, final int max) {
        final Tag tag = data.get(name);
        // For the range 0 to 0xFFFF a short is read as unsigned, so -1 becomes 65535; for other
        // ranges the short is taken as is without a range check. Ints outside the range, and every
        // other tag type, give 0.
        if (tag instanceof final ShortTag value) return min == 0 && max == 0xFFFF ? value.asInt() & 0xFFFF : value.asInt();
        if (tag instanceof final IntTag value && value.asInt() >= min && value.asInt() <= max) return value.asInt();
        return 0;
    }

    public CompoundTag renderTag() {
        final CompoundTag data = new CompoundTag();
        // Fields left at their default are omitted, so an item with no animation data renders an
        // empty compound.
        if (!this.tags.isEmpty()) data.put("tags", new ListTag(this.tags.stream().map(StringTag::new).toList()));
        if (this.swingDurationTicks != null) data.putInt("swing_duration_ticks", this.swingDurationTicks);
        if (this.kineticWeapon != null) {
            final CompoundTag kinetic = new CompoundTag();
            kinetic.putInt("delay", this.kineticWeapon.delay());
            kinetic.putInt("damage_duration", this.kineticWeapon.damageDuration());
            kinetic.putInt("knockback_duration", this.kineticWeapon.knockbackDuration());
            kinetic.putInt("dismount_duration", this.kineticWeapon.dismountDuration());
            data.put("kinetic_weapon", kinetic);
        }
        if (this.wearableArmor) data.putBoolean("wearable_armor", true);
        return data;
    }

    public record KineticWeapon(int delay, int damageDuration, int knockbackDuration, int dismountDuration) {
    }
}
