/*
 * Routes the server's set-passengers packet through BedrockPhysicalReplay when its vehicle exists
 * in the client level. The wrapper resolves the vehicle and passenger ids to entities. It then
 * passes them on with a callback that runs the game's own handler, so the replay controls when the
 * mount change is applied.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ClientPacketListener.class)
public abstract class MixinPassengersPhysicalReplay {

    /**
     * The server's riders for a vehicle go through the replay, which keeps the new mount graph in
     * history when it involves the player's vehicles.
     */
    @WrapMethod(method = "handleSetEntityPassengersPacket")
    private void replayPassengers(final ClientboundSetPassengersPacket packet, final Operation<Void> original) {
        final ClientPacketListener listener = (ClientPacketListener) (Object) this;
        // The thread check must come before the level is read. Off the client thread it schedules
        // the packet for later and throws to end this call.
        PacketUtils.ensureRunningOnSameThread(packet, listener, Minecraft.getInstance().packetProcessor());
        final ClientLevel level = listener.getLevel();
        final Entity vehicle = level == null ? null : level.getEntity(packet.getVehicle());
        // With no level or an unknown vehicle, the game's handler runs unchanged.
        if (vehicle == null) {
            original.call(packet);
            return;
        }
        final List<Entity> passengers = new ArrayList<>();
        for (final int id : packet.getPassengers()) {
            final Entity passenger = level.getEntity(id);
            // Ids without a loaded entity are dropped, so the list can be shorter than the
            // packet's passenger array.
            if (passenger != null) passengers.add(passenger);
        }
        BedrockPhysicalReplay.passengers(level, vehicle, passengers, () -> original.call(packet));
    }
}
