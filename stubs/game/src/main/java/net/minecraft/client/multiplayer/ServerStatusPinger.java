// Stand-in for the game's client class ServerStatusPinger (plain): the server list's ping of an entry. The stand-in speaks no Java status protocol, so its own ping fails.
package net.minecraft.client.multiplayer;

import java.net.UnknownHostException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

public class ServerStatusPinger {

    public void pingServer(final ServerData data, final Runnable onPersistentDataChange, final Runnable onPingFailed, final EventLoopGroupHolder eventLoopGroupHolder) throws UnknownHostException {
        onPingFailed.run();
    }

    public static Component formatPlayerCount(final int online, final int max) {
        return Component.literal(online + "/" + max);
    }
}
