/*
 * Wraps a NativeSkinChange.Result as a custom packet payload so the game's payload codec can carry
 * it on the result's own channel. Reading goes through the private buffer constructor and writing
 * through the private write method, and both hand the buffer straight to
 * NativeSkinChange.Result.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeSkinChange;

/** Custom payload carrying ViaBedrock's answer to a live skin change request. */
public record NativeSkinChangeResultPayload(NativeSkinChange.Result result) implements CustomPacketPayload {
    public static final Type<NativeSkinChangeResultPayload> TYPE = new Type<>(Identifier.parse(NativeSkinChange.Result.CHANNEL));
    /**
     * The encoder is write and the decoder is the buffer constructor, so the bytes on the wire are
     * exactly those of NativeSkinChange.Result.TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSkinChangeResultPayload> CODEC = CustomPacketPayload.codec(NativeSkinChangeResultPayload::write, NativeSkinChangeResultPayload::new);

    private NativeSkinChangeResultPayload(final RegistryFriendlyByteBuf input) {
        this(NativeSkinChange.Result.TYPE.read(input));
    }

    private void write(final RegistryFriendlyByteBuf output) {
        NativeSkinChange.Result.TYPE.write(output, this.result);
    }

    @Override
    public Type<NativeSkinChangeResultPayload> type() {
        return TYPE;
    }
}
