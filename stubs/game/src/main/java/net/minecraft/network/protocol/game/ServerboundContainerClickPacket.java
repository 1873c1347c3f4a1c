// Stand-in for the game's record net.minecraft.network.protocol.game.ServerboundContainerClickPacket.
package net.minecraft.network.protocol.game;

public record ServerboundContainerClickPacket() {

}
