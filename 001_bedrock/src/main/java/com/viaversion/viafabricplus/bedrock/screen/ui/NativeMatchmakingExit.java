/*
 * A bindable key, key code 61 by default, sends an empty exit payload to the server while the
 * native MATCHMAKING overlay is active. tick is driven from BedrockHudOverlays.tick on every
 * client tick.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sends the matchmaking exit request while the native matchmaking HUD is shown.
 */
public final class NativeMatchmakingExit {
    public static final KeyMapping KEY = new KeyMapping(
        "key.viafabricplus-bedrock.matchmaking_exit",
        61,
        KeyMapping.Category.MULTIPLAYER
    );

    private NativeMatchmakingExit() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(Payload.TYPE, Payload.CODEC);
    }

    static void tick() {
        // Drains every queued press, so presses made while no overlay is shown are discarded
        // rather than sent later.
        while (KEY.consumeClick()) {
            if (BedrockHudOverlays.shown(NativeHudPayload.Kind.MATCHMAKING)
                && !InputConstants.isKeyDown(60)
                && ClientPlayNetworking.canSend(Payload.TYPE)) {
                ClientPlayNetworking.send(Payload.INSTANCE);
            }
        }
    }

    public record Payload() implements CustomPacketPayload {
        static final Payload INSTANCE = new Payload();
        public static final Type<Payload> TYPE =
            new Type<>(Identifier.parse("viabedrock:matchmaking_exit_v1"));
        /**
         * The payload has no fields, so the codec writes nothing and always decodes to the shared
         * INSTANCE.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }
}
