// Stand-in for the game's record net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket.
package net.minecraft.network.protocol.game;

public record ClientboundRemoveMobEffectPacket() {

}
