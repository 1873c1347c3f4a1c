// Stand-in for the game's class net.minecraft.network.protocol.game.ServerboundRenameItemPacket.
package net.minecraft.network.protocol.game;

public class ServerboundRenameItemPacket {

}
