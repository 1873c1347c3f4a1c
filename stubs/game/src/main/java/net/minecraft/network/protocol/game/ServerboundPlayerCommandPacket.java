// Stand-in for the game's class net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerCommandPacket {

}
