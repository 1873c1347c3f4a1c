// Stand-in for the loader API's packet sender of one connection.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PacketSender {

    void sendPacket(CustomPacketPayload payload);

}
