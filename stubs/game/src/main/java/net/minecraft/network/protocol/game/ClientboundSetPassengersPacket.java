// Stand-in for the game's class net.minecraft.network.protocol.game.ClientboundSetPassengersPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetPassengersPacket implements Packet<PacketListener> {
    private final int vehicle;
    private final int[] passengers;

    /**
     * This stub takes raw ids, while the game's packet is built from the vehicle entity and reads
     * the passenger ids from it.
     */
    public ClientboundSetPassengersPacket(final int vehicle, final int[] passengers) {
        this.vehicle = vehicle;
        this.passengers = passengers;
    }

    public int getVehicle() {
        return this.vehicle;
    }

    public int[] getPassengers() {
        return this.passengers;
    }
}
