// Stand-in for the host mod's API entry: its settings, kept in memory.
package com.viaversion.viafabricplus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.viaversion.viafabricplus.api.settings.base.SettingGroup;

public final class ViaFabricPlus {
    private static final ViaFabricPlus API = new ViaFabricPlus();

    private final Settings settings = new Settings();

    private ViaFabricPlus() {
    }

    public static ViaFabricPlus api() {
        return API;
    }

    public Settings settings() {
        return this.settings;
    }

    public static final class Settings {
        private final Map<String, SettingGroup> groups = Collections.synchronizedMap(new LinkedHashMap<>());

        /**
         * Creates the group with this id; an id can be registered once.
         */
        public SettingGroup register(final String id) {
            final SettingGroup group = new SettingGroup(id);
            if (this.groups.putIfAbsent(id, group) != null) {
                throw new IllegalArgumentException("Setting group " + id + " is already registered");
            }
            return group;
        }

        public List<SettingGroup> groups() {
            synchronized (this.groups) {
                return List.copyOf(this.groups.values());
            }
        }
    }
}
