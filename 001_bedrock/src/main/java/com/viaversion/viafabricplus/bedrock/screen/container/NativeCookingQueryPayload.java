/*
 * Sends the cooking recipe book's search text as a custom payload, serialised by the query model's
 * own TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingQuery;

/** The recipe book search text of a cooking screen. */
public record NativeCookingQueryPayload(NativeCookingQuery query) implements CustomPacketPayload {
    /**
     * The channel id is derived from NativeCookingQuery.CHANNEL instead of being spelled out here,
     * so it stays in one place.
     */
    public static final Type<NativeCookingQueryPayload> TYPE = new Type<>(Identifier.parse(NativeCookingQuery.CHANNEL));
    /**
     * The encoder writes the wrapped query with its TYPE and nothing more, and the decoder
     * rebuilds the record from that TYPE's read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingQueryPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingQuery.TYPE.write(buffer, payload.query),
        buffer -> new NativeCookingQueryPayload(NativeCookingQuery.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingQueryPayload> type() {
        return TYPE;
    }
}
