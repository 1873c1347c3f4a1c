// Stand-in for the game's record net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

public record ClientboundPlayerPositionPacket(int id, PositionMoveRotation change, Set<Relative> relatives) implements Packet<PacketListener> {
}
