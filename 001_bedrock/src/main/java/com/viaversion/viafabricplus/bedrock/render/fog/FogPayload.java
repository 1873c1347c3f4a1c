/*
 * Wraps one FogState as a custom payload whose identifier comes from FogState.CHANNEL, adding no
 * bytes of its own around the state's encoding.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.FogState;

/**
 * Custom payload carrying a {@link FogState}, encoded and decoded with the state's own codec.
 */
public record FogPayload(FogState state) implements CustomPacketPayload {
    /**
     * Parsed once, when the class loads.
     */
    public static final Type<FogPayload> TYPE = new Type<>(Identifier.parse(FogState.CHANNEL));

    /**
     * Writing unwraps the payload's state; reading wraps the decoded state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FogPayload> CODEC =
            CustomPacketPayload.codec(
                    (payload, buffer) -> FogState.TYPE.write(buffer, payload.state),
                    buffer -> new FogPayload(FogState.TYPE.read(buffer))
            );

    @Override
    public Type<FogPayload> type() {
        // Shared constant, so every instance matches CODEC.
        return TYPE;
    }
}
