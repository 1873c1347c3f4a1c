/*
 * Carries a VehiclePredictionContext as a custom packet payload, with one shared TYPE that both
 * the static CODEC and each instance's type() refer to.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;

/**
 * The id is VehiclePredictionContext.CHANNEL; the codec delegates to VehiclePredictionContext.TYPE.
 */
public record VehiclePredictionContextPayload(VehiclePredictionContext context) implements CustomPacketPayload {
    public static final Type<VehiclePredictionContextPayload> TYPE = new Type<>(Identifier.parse(VehiclePredictionContext.CHANNEL));
    /**
     * Writing and reading go through VehiclePredictionContext.TYPE in both directions, so a change
     * to that type's format changes this payload's bytes with it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehiclePredictionContextPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> VehiclePredictionContext.TYPE.write(buffer, payload.context()),
        buffer -> new VehiclePredictionContextPayload(VehiclePredictionContext.TYPE.read(buffer))
    );

    @Override
    public Type<VehiclePredictionContextPayload> type() {
        return TYPE;
    }
}
