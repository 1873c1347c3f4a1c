// Stand-in for the game's client class ConnectScreen (plain).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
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

    public static void startConnecting(final Screen parent, final Minecraft minecraft, final ServerAddress address, final ServerData server, final boolean quickPlay, final @Nullable TransferState transferState) {
        minecraft.gui.setScreen(new ConnectScreen(parent, address, server));
    }
}
