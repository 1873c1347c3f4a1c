// Stand-in for the game's client class ServerData (plain).
package net.minecraft.client.multiplayer;

import com.viaversion.viafabricplus.injection.access.core.IServerData;

public class ServerData implements IServerData {
    public String name;
    public String ip;
    private final Type type;
    private ServerPackStatus packStatus = ServerPackStatus.PROMPT;
    private boolean passedDirectConnectScreen;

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
