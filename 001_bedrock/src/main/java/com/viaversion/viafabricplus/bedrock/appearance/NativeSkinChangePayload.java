/*
 * Wraps one NativeSkinChange fragment as a custom packet payload on the fragment's channel. Both
 * directions of the byte format are delegated to NativeSkinChange.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeSkinChange;

/** Custom payload carrying one fragment of a live skin change to ViaBedrock. */
public record NativeSkinChangePayload(NativeSkinChange fragment) implements CustomPacketPayload {
    /**
     * The payload type's identifier is parsed from the channel name that NativeSkinChange
     * declares.
     */
    public static final Type<NativeSkinChangePayload> TYPE = new Type<>(Identifier.parse(NativeSkinChange.CHANNEL));
    /**
     * The codec pairs the private writer with the private reading constructor, so encoding and
     * decoding both go through the same fragment type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSkinChangePayload> CODEC = CustomPacketPayload.codec(NativeSkinChangePayload::write, NativeSkinChangePayload::new);

    private NativeSkinChangePayload(final RegistryFriendlyByteBuf input) {
        this(NativeSkinChange.TYPE.read(input));
    }

    private void write(final RegistryFriendlyByteBuf output) {
        NativeSkinChange.TYPE.write(output, this.fragment);
    }

    @Override
    public Type<NativeSkinChangePayload> type() {
        return TYPE;
    }
}
