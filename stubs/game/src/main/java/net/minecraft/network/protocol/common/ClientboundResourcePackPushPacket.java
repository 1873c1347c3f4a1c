// Stand-in for the game's record net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket.
package net.minecraft.network.protocol.common;

public record ClientboundResourcePackPushPacket() {

}
