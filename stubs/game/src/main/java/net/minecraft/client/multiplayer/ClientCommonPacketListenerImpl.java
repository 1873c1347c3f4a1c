// Stand-in for the game's client class ClientCommonPacketListenerImpl (plain).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ClientboundClearDialogPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.server.dialog.Dialog;
import org.jspecify.annotations.Nullable;

public abstract class ClientCommonPacketListenerImpl implements PacketListener {
    protected final Minecraft minecraft;
    protected final Connection connection;
    protected final @Nullable ServerData serverData;

    protected ClientCommonPacketListenerImpl(final Minecraft minecraft, final Connection connection, final @Nullable ServerData serverData) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverData = serverData;
    }

    public Connection getConnection() {
        return this.connection;
    }

    public void send(final Packet<?> packet) {
        this.connection.send(packet);
    }

    /**
     * Opens nothing; the game shows the dialog's screen.
     */
    public void showDialog(final Holder<Dialog> dialog, final @Nullable Screen previousScreen) {
    }

    /**
     * Only allows server packs when the server entry has them enabled; unlike the game, it neither
     * downloads a pack nor prompts.
     */
    public void handleResourcePackPush(final ClientboundResourcePackPushPacket packet) {
        final ServerData.ServerPackStatus status = this.serverData != null ? this.serverData.getResourcePackStatus() : ServerData.ServerPackStatus.PROMPT;
        if (status == ServerData.ServerPackStatus.ENABLED) this.minecraft.getDownloadedPackSource().allowServerPacks();
    }

    public void handleShowDialog(final ClientboundShowDialogPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, this.minecraft.packetProcessor());
        this.showDialog(packet.dialog(), this.minecraft.gui.screen());
    }

    /**
     * Ignored; the game closes an open dialog screen.
     */
    public void handleClearDialog(final ClientboundClearDialogPacket packet) {
    }
}
