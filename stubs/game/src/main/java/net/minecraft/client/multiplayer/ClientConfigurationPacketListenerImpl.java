// Stand-in for the game's client class ClientConfigurationPacketListenerImpl (plain).
package net.minecraft.client.multiplayer;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
}
