/*
 * Carries one chunk column state as a custom packet payload under a fixed identifier. Encoding and
 * decoding both delegate to the state's own `TYPE`, so the wire format is whatever that type
 * defines.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.ChunkColumnState;

public record ChunkColumnPayload(ChunkColumnState state) implements CustomPacketPayload {

    public static final Type<ChunkColumnPayload> TYPE = new Type<>(
        Identifier.parse("viabedrock:chunk_column_v1")
    );
    /**
     * Write and read must stay symmetric, because the decoder rebuilds the payload from exactly
     * the bytes `ChunkColumnState.TYPE` wrote.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChunkColumnPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> ChunkColumnState.TYPE.write(buffer, payload.state),
        buffer -> new ChunkColumnPayload(ChunkColumnState.TYPE.read(buffer))
    );

    @Override
    public Type<ChunkColumnPayload> type() {
        return TYPE;
    }
}
