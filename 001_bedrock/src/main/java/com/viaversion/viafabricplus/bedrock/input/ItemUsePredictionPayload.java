/*
 * Carries an ItemUsePrediction as a custom payload. TYPE names the channel, and CODEC hands all
 * bytes to ItemUsePrediction.TYPE in both directions.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.ItemUsePrediction;

/**
 * The id is ItemUsePrediction.CHANNEL; the codec delegates to ItemUsePrediction.TYPE.
 */
public record ItemUsePredictionPayload(ItemUsePrediction prediction) implements CustomPacketPayload {
    /**
     * Parsed once when the class initialises, and an invalid channel string makes that
     * initialisation fail.
     */
    public static final Type<ItemUsePredictionPayload> TYPE = new Type<>(Identifier.parse(ItemUsePrediction.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemUsePredictionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> ItemUsePrediction.TYPE.write(buffer, payload.prediction()),
        buffer -> new ItemUsePredictionPayload(ItemUsePrediction.TYPE.read(buffer))
    );

    @Override
    public Type<ItemUsePredictionPayload> type() {
        // Unlike the block-use prediction payload, this has a single type with no second channel,
        // so every instance reports the same one.
        return TYPE;
    }
}
