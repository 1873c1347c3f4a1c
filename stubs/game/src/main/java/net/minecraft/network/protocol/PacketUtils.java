// Stand-in for the game's class net.minecraft.network.protocol.PacketUtils.
package net.minecraft.network.protocol;

public class PacketUtils {

}
