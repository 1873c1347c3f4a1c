/*
 * Carries the translator's answer to a cooking search, with its encoding left entirely to the
 * query result model's TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingQueryResult;

/** The answer to a cooking search. */
public record NativeCookingQueryResultPayload(NativeCookingQueryResult result) implements CustomPacketPayload {
    /**
     * This TYPE is parsed from NativeCookingQueryResult.CHANNEL and is what type() hands back for
     * every instance of the record.
     */
    public static final Type<NativeCookingQueryResultPayload> TYPE = new Type<>(Identifier.parse(NativeCookingQueryResult.CHANNEL));
    /**
     * Read and write go straight through NativeCookingQueryResult.TYPE; the payload adds no
     * framing, so the bytes are exactly that type's format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingQueryResultPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingQueryResult.TYPE.write(buffer, payload.result),
        buffer -> new NativeCookingQueryResultPayload(NativeCookingQueryResult.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingQueryResultPayload> type() {
        return TYPE;
    }
}
