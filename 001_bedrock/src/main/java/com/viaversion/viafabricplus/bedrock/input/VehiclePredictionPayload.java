/*
 * Carries a VehiclePrediction as a custom packet payload, holding a single TYPE that type()
 * returns for every instance, alongside the matching CODEC.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.VehiclePrediction;

/**
 * The id is VehiclePrediction.CHANNEL; the codec delegates to VehiclePrediction.TYPE.
 */
public record VehiclePredictionPayload(VehiclePrediction prediction) implements CustomPacketPayload {
    public static final Type<VehiclePredictionPayload> TYPE = new Type<>(Identifier.parse(VehiclePrediction.CHANNEL));
    /**
     * Both the encoder and the decoder use VehiclePrediction.TYPE, so the payload adds no bytes of
     * its own around the prediction.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehiclePredictionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> VehiclePrediction.TYPE.write(buffer, payload.prediction()),
        buffer -> new VehiclePredictionPayload(VehiclePrediction.TYPE.read(buffer))
    );

    @Override
    public Type<VehiclePredictionPayload> type() {
        return TYPE;
    }
}
