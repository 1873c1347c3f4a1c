/*
 * Names the structure placement animations by wire value and resolves a wire value back to its
 * constant through a static map. The values happen to equal the ordinals, 0–2.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Placement animations of a Bedrock structure load.
 */
public enum AnimationMode {

    None(0),
    Layers(1),
    Blocks(2);

    private static final Int2ObjectMap<AnimationMode> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final AnimationMode value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Values outside 0–2, such as 3 or -1, have no constant and return null.
     */
    public static AnimationMode getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    private final int value;

    AnimationMode(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
