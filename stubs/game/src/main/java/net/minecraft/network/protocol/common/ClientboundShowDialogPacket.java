// Stand-in for the game's record net.minecraft.network.protocol.common.ClientboundShowDialogPacket.
package net.minecraft.network.protocol.common;

import net.minecraft.core.Holder;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.dialog.Dialog;

public record ClientboundShowDialogPacket(Holder<Dialog> dialog) implements Packet<PacketListener> {
}
