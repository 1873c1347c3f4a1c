/*
 * Names the Bedrock movement effects by wire id, 0–2, and maps an id back to its constant through
 * a static map.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Bedrock movement effects applied to an actor.
 */
public enum MovementEffectType {

    GLIDE_BOOST(0),
    DOLPHIN_BOOST(1),
    GEYSER_BOOST(2);

    private static final Int2ObjectMap<MovementEffectType> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final MovementEffectType value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Ids outside 0–2 have no constant and return null, so callers must check the result.
     */
    public static MovementEffectType getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    private final int value;

    MovementEffectType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
