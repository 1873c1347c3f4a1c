// Stand-in for the game's class net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {

}
