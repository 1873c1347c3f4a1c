/*
 * Links Bedrock vehicle prediction with the network connection through one shared session.
 * register sets up the payload types once, then starts a session on each connection INIT and ends
 * it on DISCONNECT. Incoming context payloads update the session. capture and predicts read the
 * session together with the vehicle's actor state.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;

import org.jetbrains.annotations.Nullable;

public final class BedrockVehiclePredictions {
    private static final VehiclePredictionSession SESSION = new VehiclePredictionSession();

    private BedrockVehiclePredictions() {
    }

    /**
     * Must run before any connection opens, since sessions and receivers are only created in the
     * INIT callback.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(
            VehiclePredictionPayload.TYPE,
            VehiclePredictionPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
            VehiclePredictionContextPayload.TYPE,
            VehiclePredictionContextPayload.CODEC
        );

        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            SESSION.begin(listener);
            ClientPlayNetworking.registerReceiver(VehiclePredictionContextPayload.TYPE, (payload, context) -> {
                // Ignores payloads arriving for a connection other than the one this receiver was
                // made for. A replay refresh only happens when the session accepts the context.
                if (context.client().getConnection() == listener
                    && SESSION.accept(listener, payload.context())) {
                    BedrockPhysicalReplay.controlChanged();
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> SESSION.end(listener));
    }

    static @Nullable VehiclePredictionContext context(final LocalPlayer player) {
        return SESSION.context(player.connection);
    }

    /**
     * Returns null unless this is a Bedrock connection that has loaded, is connected, can send the
     * payload, supports unique actor IDs and has the player riding something. Otherwise the
     * session samples the vehicle's state for the given frame.
     */
    public static @Nullable VehiclePrediction capture(final LocalPlayer player, final long frame) {
        if (!BedrockInputPermissions.isBedrockConnection()
            || !player.connection.hasClientLoaded()
            || !player.connection.getConnection().isConnected()
            || !ClientPlayNetworking.canSend(VehiclePredictionPayload.TYPE)
            || !BedrockActorState.supportsUniqueIds()
            || player.getVehicle() == null) {
            return null;
        }

        return SESSION.sample(
            player.connection,
            player,
            BedrockActorState.state(player.getVehicle().getUUID()),
            frame
        );
    }

    /**
     * True only for the vehicle the local player is riding right now. A null player gives false.
     */
    public static boolean predicts(final Entity vehicle) {
        final LocalPlayer player = Minecraft.getInstance().player;
        return player != null
            && player.getVehicle() == vehicle
            && BedrockInputPermissions.isBedrockConnection()
            && BedrockActorState.supportsUniqueIds()
            && SESSION.predicts(player.connection, player, BedrockActorState.state(vehicle.getUUID()), vehicle);
    }
}
