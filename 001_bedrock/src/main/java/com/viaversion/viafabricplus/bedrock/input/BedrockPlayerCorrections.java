package com.viaversion.viafabricplus.bedrock.input;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.draberia.viabedrock.api.model.PlayerCorrection;

/**
 * Native corrections that the translator sends ahead of the Java position or vehicle packet they
 * belong to. The packet handler pairs each packet with its correction, and the replay applies it.
 */
public final class BedrockPlayerCorrections {
    /**
     * Player corrections by teleport id; vehicle corrections (teleport id 0) in arrival order.
     */
    private static final Map<Integer, PlayerCorrection> PLAYER = new HashMap<>();
    private static final Deque<PlayerCorrection> VEHICLE = new ArrayDeque<>();

    private BedrockPlayerCorrections() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(PlayerCorrectionPayload.TYPE, PlayerCorrectionPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            clear();
            ClientPlayNetworking.registerReceiver(PlayerCorrectionPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == handler) accept(payload.correction());
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
    }

    static void accept(final PlayerCorrection correction) {
        if (correction.vehicle()) {
            VEHICLE.addLast(correction);
        } else {
            PLAYER.put(correction.teleportId(), correction);
        }
        BedrockPhysicalReplay.correct(correction);
    }

    /**
     * Takes the correction sent for this teleport id, or null when the position packet is a plain
     * teleport.
     */
    public static PlayerCorrection consumePlayer(final int teleportId) {
        return PLAYER.remove(teleportId);
    }

    /**
     * Takes the oldest pending vehicle correction; false when the vehicle move has none.
     */
    public static boolean consumeVehicle(final ClientboundMoveVehiclePacket packet) {
        return VEHICLE.pollFirst() != null;
    }

    static void clear() {
        PLAYER.clear();
        VEHICLE.clear();
    }
}
