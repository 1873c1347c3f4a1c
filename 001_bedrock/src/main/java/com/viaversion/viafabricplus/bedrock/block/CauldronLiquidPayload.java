/*
 * Custom packet payload that carries a CauldronLiquidMessage on the viabedrock:cauldron_liquid_v2
 * channel, leaving all byte encoding and decoding to the message type's own reader and writer.
 */
package com.viaversion.viafabricplus.bedrock.block;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.CauldronLiquidMessage;

public record CauldronLiquidPayload(CauldronLiquidMessage message) implements CustomPacketPayload {
    public static final Type<CauldronLiquidPayload> TYPE = new Type<>(Identifier.parse("viabedrock:cauldron_liquid_v2"));
    /**
     * Writes only the wrapped message and reads a fresh one, so the payload adds no bytes of its
     * own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CauldronLiquidPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CauldronLiquidMessage.TYPE.write(buffer, payload.message),
        buffer -> new CauldronLiquidPayload(CauldronLiquidMessage.TYPE.read(buffer)));

    @Override
    public Type<CauldronLiquidPayload> type() {
        return TYPE;
    }
}
