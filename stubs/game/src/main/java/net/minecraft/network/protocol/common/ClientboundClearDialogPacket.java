// Stand-in for the game's class net.minecraft.network.protocol.common.ClientboundClearDialogPacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public final class ClientboundClearDialogPacket implements Packet<PacketListener> {
    public static final ClientboundClearDialogPacket INSTANCE = new ClientboundClearDialogPacket();

    private ClientboundClearDialogPacket() {
    }
}
