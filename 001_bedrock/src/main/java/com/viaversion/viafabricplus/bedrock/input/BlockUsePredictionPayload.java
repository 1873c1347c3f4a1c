package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.BlockUsePrediction;

/**
 * A block-use prediction. A peer that listens on AIR_TYPE gets it there, with whether air use may
 * follow; otherwise it goes out on TYPE without it. The codecs delegate to BlockUsePrediction's.
 */
public record BlockUsePredictionPayload(BlockUsePrediction prediction, boolean air) implements CustomPacketPayload {
    public static final Type<BlockUsePredictionPayload> TYPE = new Type<>(Identifier.parse(BlockUsePrediction.CHANNEL));
    public static final Type<BlockUsePredictionPayload> AIR_TYPE = new Type<>(Identifier.parse(BlockUsePrediction.AIR_CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockUsePredictionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> BlockUsePrediction.TYPE.write(buffer, payload.prediction()),
        buffer -> new BlockUsePredictionPayload(BlockUsePrediction.TYPE.read(buffer), false)
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockUsePredictionPayload> AIR_CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> BlockUsePrediction.AIR_TYPE.write(buffer, payload.prediction()),
        buffer -> new BlockUsePredictionPayload(BlockUsePrediction.AIR_TYPE.read(buffer), true)
    );

    @Override
    public Type<BlockUsePredictionPayload> type() {
        return this.air ? AIR_TYPE : TYPE;
    }
}
