/*
 * Carries a PlayerCorrection as a custom payload. BedrockPlayerCorrections registers TYPE and
 * CODEC as clientbound play payloads and reads the correction out of each one it receives.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerCorrection;

/**
 * The id is PlayerCorrection.CHANNEL; the codec delegates to PlayerCorrection.TYPE.
 */
public record PlayerCorrectionPayload(PlayerCorrection correction) implements CustomPacketPayload {
    /**
     * Parsed once when the class initialises, and an invalid channel string makes that
     * initialisation fail.
     */
    public static final Type<PlayerCorrectionPayload> TYPE = new Type<>(Identifier.parse(PlayerCorrection.CHANNEL));
    /**
     * Only PlayerCorrection.TYPE touches the buffer, and the record adds no bytes of its own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCorrectionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerCorrection.TYPE.write(buffer, payload.correction()),
        buffer -> new PlayerCorrectionPayload(PlayerCorrection.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerCorrectionPayload> type() {
        // There is one fixed type, the one BedrockPlayerCorrections registers its receiver for.
        return TYPE;
    }
}
