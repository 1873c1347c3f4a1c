// Stand-in for the game's class net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateAttributesPacket {

}
