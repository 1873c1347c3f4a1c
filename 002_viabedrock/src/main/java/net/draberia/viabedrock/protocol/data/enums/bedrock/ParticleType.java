/*
 * Names the Bedrock particle ids used in level events and actor data, and maps an id back to its
 * constant through a static map. The ids are sparse (13, 14, 21, 33, …), so unlisted ids resolve
 * to null.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Bedrock particle types of level events and actor data.
 */
public enum ParticleType {

    RisingBorderDust(13),
    IconCrack(14),
    Terrain(21),
    FallingDust(33),
    MobSpell(34),
    MobSpellAmbient(35),
    MobSpellInstantaneous(36),
    Food(52),
    FallingBorderDust(67),
    BrushDust(86);

    private static final Int2ObjectMap<ParticleType> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final ParticleType value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Returns null for any id not listed here, for example 15; callers must handle that case.
     */
    public static ParticleType getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    private final int value;

    ParticleType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
