// Stand-in for the game's class net.minecraft.network.protocol.game.ServerboundRenameItemPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public class ServerboundRenameItemPacket implements Packet<PacketListener> {
    private final String name;

    public ServerboundRenameItemPacket(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
