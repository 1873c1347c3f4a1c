// Stand-in for the game's record net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket.
package net.minecraft.network.protocol.game;

public record ClientboundPlayerPositionPacket() {

}
