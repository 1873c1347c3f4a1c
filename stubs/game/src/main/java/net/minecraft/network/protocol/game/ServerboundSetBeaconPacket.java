// Stand-in for the game's record net.minecraft.network.protocol.game.ServerboundSetBeaconPacket.
package net.minecraft.network.protocol.game;

public record ServerboundSetBeaconPacket() {

}
