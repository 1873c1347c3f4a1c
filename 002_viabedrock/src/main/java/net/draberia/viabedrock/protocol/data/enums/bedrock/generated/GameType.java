/*
 * Names the Bedrock game types by wire id and maps an id back to its constant through a static
 * map. The ids include -1 (Undefined), skip 3 and 4, and jump to 5 and 6.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Bedrock game types.
 */
public enum GameType {

    Undefined(-1),
    Survival(0),
    Creative(1),
    Adventure(2),
    Default(5),
    Spectator(6);

    private static final Int2ObjectMap<GameType> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final GameType value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Returns null for unlisted ids, for example 3 or 4.
     */
    public static GameType getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    /**
     * Returns the given fallback instead of null when the id is unlisted. For example, id 4 with
     * fallback Survival gives Survival.
     */
    public static GameType getByValue(final int value, final GameType fallback) {
        return BY_VALUE.getOrDefault(value, fallback);
    }

    private final int value;

    GameType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
