// Stand-in for the game's class net.minecraft.network.protocol.common.ClientboundClearDialogPacket.
package net.minecraft.network.protocol.common;

public class ClientboundClearDialogPacket {

}
