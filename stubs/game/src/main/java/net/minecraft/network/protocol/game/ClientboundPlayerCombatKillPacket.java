// Stand-in for the game's record net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet<PacketListener> {
}
