package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;

/**
 * How long an item is used (eaten, drunk, drawn) before it takes effect.
 */
public final class ItemUseDuration {

    private ItemUseDuration() {
    }

    /**
     * Reads minecraft:use_modifiers' use_duration (seconds) as ticks at 20 per second, truncated.
     * Null when absent, negative or not finite.
     */
    public static Integer fromNetworkComponents(final CompoundTag components) {
        if (!(components.get("minecraft:use_modifiers") instanceof final CompoundTag modifiers) || !(modifiers.get("use_duration") instanceof final NumberTag duration)) {
            return null;
        }
        final float ticks = duration.asFloat() * 20F;
        return Float.isFinite(ticks) && ticks >= 0 && ticks < Integer.MAX_VALUE ? (int) ticks : null;
    }

}
