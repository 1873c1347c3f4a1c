// Stand-in for the game's record net.minecraft.network.protocol.common.ClientboundShowDialogPacket.
package net.minecraft.network.protocol.common;

public record ClientboundShowDialogPacket() {

}
