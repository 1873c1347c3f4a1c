// Stand-in for the game's record net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket.
package net.minecraft.network.protocol.game;

public record ClientboundMoveVehiclePacket() {

}
