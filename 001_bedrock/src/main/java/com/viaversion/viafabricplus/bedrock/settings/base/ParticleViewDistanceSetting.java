package com.viaversion.viafabricplus.bedrock.settings.base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.api.settings.base.Setting;

import net.minecraft.network.chat.Component;

/**
 * How far away, in blocks, Bedrock particles are still drawn. Stored under "particle_view_distance"
 * and kept within MIN..MAX.
 */
public final class ParticleViewDistanceSetting implements Setting {
    private static final String KEY = "particle_view_distance";
    public static final int MIN = 16;
    public static final int MAX = 128;
    public static final int DEFAULT = 64;

    private int value = DEFAULT;

    @Override
    public Component name() {
        return Component.translatable("bedrock_settings.viafabricplus." + KEY);
    }

    public int value() {
        return this.value;
    }

    /**
     * Values outside the range are clamped: 200 becomes 128.
     */
    public void setValue(final int value) {
        this.value = Math.clamp(value, MIN, MAX);
    }

    @Override
    public void write(final JsonObject object) {
        object.addProperty(KEY, this.value);
    }

    /**
     * Only a JSON number is taken; anything else keeps the current value.
     */
    @Override
    public void read(final JsonObject object) {
        final JsonElement stored = object.get(KEY);
        if (stored != null && stored.isJsonPrimitive() && stored.getAsJsonPrimitive().isNumber()) {
            this.setValue(stored.getAsInt());
        }
    }
}
