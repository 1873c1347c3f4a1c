// Stand-in for the game's record net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket.
package net.minecraft.network.protocol.common;

public record ServerboundCustomClickActionPacket() {

}
