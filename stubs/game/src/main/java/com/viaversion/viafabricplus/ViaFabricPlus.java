// Stand-in for the host mod's API entry: the target version and translator connection of the current connection, and its settings kept in memory.
package com.viaversion.viafabricplus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import org.jspecify.annotations.Nullable;

public final class ViaFabricPlus {
    private static final ViaFabricPlus API = new ViaFabricPlus();

    private final Settings settings = new Settings();

    private ViaFabricPlus() {
    }

    public static ViaFabricPlus api() {
        return API;
    }

    /**
     * The current connection's target version, or else the client's own.
     */
    public ProtocolVersion targetVersion() {
        final IConnection connection = this.connection();
        return connection != null ? connection.viaFabricPlus$getTargetVersion() : ProtocolVersion.v26_3;
    }

    public @Nullable UserConnection userConnection() {
        final IConnection connection = this.connection();
        return connection != null ? connection.viaFabricPlus$getUserConnection() : null;
    }

    private @Nullable IConnection connection() {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return listener != null ? (IConnection) listener.getConnection() : null;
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
