// Stand-in for the host mod's setting that holds one constant of an enum.
package com.viaversion.viafabricplus.api.settings.base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;

public final class EnumSetting<E extends Enum<E> & EnumSetting.EnumValue> implements Setting {
    private final Component name;
    private final String key;
    private final E defaultValue;
    private E value;

    public EnumSetting(final Component name, final String key, final E defaultValue) {
        this.name = name;
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public Component name() {
        return this.name;
    }

    public E value() {
        return this.value;
    }

    @Override
    public void write(final JsonObject object) {
        object.addProperty(this.key, this.value.name());
    }

    /**
     * A missing entry, or one that names no constant, keeps the current value.
     */
    @Override
    public void read(final JsonObject object) {
        final JsonElement stored = object.get(this.key);
        if (stored == null || !stored.isJsonPrimitive() || !stored.getAsJsonPrimitive().isString()) {
            return;
        }
        for (final E constant : this.defaultValue.getDeclaringClass().getEnumConstants()) {
            if (constant.name().equals(stored.getAsString())) {
                this.value = constant;
                return;
            }
        }
    }

    public interface EnumValue {
        Component component();
    }
}
