package net.draberia.viabedrock.protocol.data.enums.bedrock;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Bedrock particle types of level events and actor data.
 */
public enum ParticleType {

    RisingBorderDust(13),
    MobSpell(34),
    MobSpellAmbient(35),
    MobSpellInstantaneous(36),
    FallingBorderDust(67);

    private static final Int2ObjectMap<ParticleType> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final ParticleType value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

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
