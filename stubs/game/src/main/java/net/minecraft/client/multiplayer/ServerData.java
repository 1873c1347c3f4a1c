// Stand-in for the game's client class ServerData (plain).
package net.minecraft.client.multiplayer;

import com.viaversion.viafabricplus.injection.access.core.IServerData;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import net.minecraft.network.chat.Component;

public class ServerData implements IServerData {
    public String name;
    public String ip;
    public Component motd = Component.empty();
    public Component status = Component.empty();
    public long ping;
    public int protocol;
    public Component version = Component.empty();
    private final Type type;
    private ServerPackStatus packStatus = ServerPackStatus.PROMPT;
    private boolean passedDirectConnectScreen;
    private ProtocolVersion forcedVersion;

    public ServerData(final String name, final String ip, final Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return this.type;
    }

    public ServerPackStatus getResourcePackStatus() {
        return this.packStatus;
    }

    public void setResourcePackStatus(final ServerPackStatus packStatus) {
        this.packStatus = packStatus;
    }

    @Override
    public ProtocolVersion viaFabricPlus$forcedVersion() {
        return this.forcedVersion;
    }

    @Override
    public void viaFabricPlus$forceVersion(final ProtocolVersion version) {
        this.forcedVersion = version;
    }

    @Override
    public boolean viaFabricPlus$passedDirectConnectScreen() {
        return this.passedDirectConnectScreen;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }

    public enum ServerPackStatus {
        ENABLED,
        DISABLED,
        PROMPT
    }
}
