// Stand-in for the game's record net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket.
package net.minecraft.network.protocol.game;

public record ServerboundMoveVehiclePacket() {

}
