/*
 * Names the Bedrock creative categories by wire id and maps an id back to its constant through a
 * static map. Ids run from 1 to 5.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Bedrock creative inventory categories.
 */
public enum CreativeItemCategory {

    Construction(1),
    Nature(2),
    Equipment(3),
    Items(4),
    ItemCommandOnly(5);

    private static final Int2ObjectMap<CreativeItemCategory> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final CreativeItemCategory value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Returns null for any id outside 1–5, including 0, because no category has that value.
     */
    public static CreativeItemCategory getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    private final int value;

    CreativeItemCategory(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
