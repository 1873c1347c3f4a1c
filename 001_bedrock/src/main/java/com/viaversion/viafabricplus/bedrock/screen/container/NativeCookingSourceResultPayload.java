/*
 * Returns the translator's answer to a cooking source pick, reading and writing it only through
 * the result model's TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingSourceResult;

/** The answer to a cooking source pick. */
public record NativeCookingSourceResultPayload(NativeCookingSourceResult result) implements CustomPacketPayload {
    /**
     * The identifier is parsed from NativeCookingSourceResult.CHANNEL, keeping channel and model
     * together in one constant.
     */
    public static final Type<NativeCookingSourceResultPayload> TYPE = new Type<>(Identifier.parse(NativeCookingSourceResult.CHANNEL));
    /**
     * Both the writer and the reader delegate to NativeCookingSourceResult.TYPE with nothing else
     * on the wire, so both ends must agree on that type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingSourceResultPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingSourceResult.TYPE.write(buffer, payload.result),
        buffer -> new NativeCookingSourceResultPayload(NativeCookingSourceResult.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingSourceResultPayload> type() {
        return TYPE;
    }
}
