/*
 * Carries the server's HUD inputs to the client as a custom play payload, with reading and writing
 * delegated to NativeHudInputs.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeHudInputs;

public record NativeHudPayload(NativeHudInputs inputs) implements CustomPacketPayload {
    public static final Type<NativeHudPayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:native_hud_inputs_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeHudPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativeHudInputs.TYPE.write(buffer, payload.inputs),
            buffer -> new NativeHudPayload(NativeHudInputs.TYPE.read(buffer))
        );

    public Kind kind() {
        // Matched by constant name, so a kind in the inputs that Kind lacks makes valueOf throw
        // IllegalArgumentException.
        return Kind.valueOf(inputs.kind().name());
    }

    @Override
    public Type<NativeHudPayload> type() {
        return TYPE;
    }

    /**
     * Declaration order sets the EnumMap iteration order used when overlays are ticked and
     * cleared.
     */
    public enum Kind {ROOT, SCOREBOARD, CHAT, TITLE, ACTIONBAR, TOAST, MATCHMAKING}
}
