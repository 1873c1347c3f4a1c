// Stand-in for the game's client class ConnectScreen (plain): opens itself and dials the address on a connector thread.
package net.minecraft.client.gui.screens;

import java.net.InetSocketAddress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;
import org.jspecify.annotations.Nullable;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private final ServerAddress address;
    private final ServerData server;

    private ConnectScreen(final Screen parent, final ServerAddress address, final ServerData server) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.server = server;
    }

    /**
     * quickPlay and transferState are ignored, unlike the game.
     */
    public static void startConnecting(final Screen parent, final Minecraft minecraft, final ServerAddress address, final ServerData server, final boolean quickPlay, final @Nullable TransferState transferState) {
        final ConnectScreen screen = new ConnectScreen(parent, address, server);
        minecraft.gui.setScreen(screen);
        screen.connect(address);
    }

    /**
     * An address that doesn't resolve is not dialed (the game shows its unknown-host screen).
     */
    private void connect(final ServerAddress address) {
        new Thread("Server Connector") {
            @Override
            public void run() {
                final InetSocketAddress resolved = new InetSocketAddress(address.getHost(), address.getPort());
                if (!resolved.isUnresolved()) {
                    // Only opens the connection; unlike the game, sends no handshake or login.
                    Connection.connect(resolved, EventLoopGroupHolder.remote(false), new Connection());
                }
            }
        }.start();
    }
}
