/*
 * Carries a PlayerModeMessage as a custom packet payload; the static TYPE and CODEC form the pair
 * such a payload needs, and type() ties each instance back to TYPE.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerModeMessage;

/**
 * The id is PlayerModeMessage.CHANNEL; the codec delegates to PlayerModeMessage.TYPE.
 */
public record PlayerModePayload(PlayerModeMessage message) implements CustomPacketPayload {
    public static final Type<PlayerModePayload> TYPE = new Type<>(Identifier.parse(PlayerModeMessage.CHANNEL));
    /**
     * Both directions go through PlayerModeMessage.TYPE, so the bytes are exactly that type's
     * format and writing and reading stay in step.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerModePayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerModeMessage.TYPE.write(buffer, payload.message()),
        buffer -> new PlayerModePayload(PlayerModeMessage.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerModePayload> type() {
        return TYPE;
    }
}
