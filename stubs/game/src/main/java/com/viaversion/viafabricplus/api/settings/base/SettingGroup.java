// Stand-in for the host mod's group of settings: settings by key, kept in memory, written to and read from one JSON object.
package com.viaversion.viafabricplus.api.settings.base;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;

public final class SettingGroup {
    private final String id;
    private final Map<String, Setting> settings = Collections.synchronizedMap(new LinkedHashMap<>());

    public SettingGroup(final String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    /**
     * A key can be registered once in a group.
     */
    public <S extends Setting> S register(final String key, final S setting) {
        if (this.settings.putIfAbsent(key, setting) != null) {
            throw new IllegalArgumentException("Setting " + key + " is already registered in group " + this.id);
        }
        return setting;
    }

    public BooleanSetting registerBoolean(final String key, final boolean defaultValue) {
        return this.register(key, new Bool(this.name(key), key, defaultValue));
    }

    public <E extends Enum<E> & EnumSetting.EnumValue> EnumSetting<E> registerEnum(final String key, final E defaultValue) {
        return this.register(key, new EnumSetting<>(this.name(key), key, defaultValue));
    }

    /**
     * Each setting writes its value into the object under its key.
     */
    public void write(final JsonObject object) {
        synchronized (this.settings) {
            this.settings.values().forEach(setting -> setting.write(object));
        }
    }

    /**
     * The translation key of a setting: "<group>_settings.viafabricplus.<key>".
     */
    private Component name(final String key) {
        return Component.translatable(this.id + "_settings.viafabricplus." + key);
    }

    private static final class Bool implements BooleanSetting {
        private final Component name;
        private final String key;
        private final boolean defaultValue;
        private boolean value;

        private Bool(final Component name, final String key, final boolean defaultValue) {
            this.name = name;
            this.key = key;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public Component name() {
            return this.name;
        }

        @Override
        public boolean isActive() {
            return this.value;
        }

        @Override
        public void setActive(final boolean active) {
            this.value = active;
        }

        @Override
        public boolean defaultValue() {
            return this.defaultValue;
        }

        @Override
        public void write(final JsonObject object) {
            object.addProperty(this.key, this.value);
        }

        /**
         * Only a JSON boolean is taken; anything else keeps the current value.
         */
        @Override
        public void read(final JsonObject object) {
            final JsonElement stored = object.get(this.key);
            if (stored != null && stored.isJsonPrimitive() && stored.getAsJsonPrimitive().isBoolean()) {
                this.value = stored.getAsBoolean();
            }
        }
    }
}
