/*
 * Wraps one NativeSkinFragment as a custom payload. TYPE takes its identifier from the fragment's
 * channel string, and CODEC hands both reading and writing to the fragment's own TYPE, so the
 * bytes on the wire are exactly the fragment's format with nothing added.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeSkinFragment;

/**
 * Carries a {@link NativeSkinFragment} on NativeSkinFragment.CHANNEL. Reading and writing both go through
 * NativeSkinFragment.TYPE, which defines the wire format.
 */
public record NativeSkinFragmentPayload(NativeSkinFragment fragment) implements CustomPacketPayload {
    /**
     * Parsed from the channel string once, when the class loads.
     */
    public static final Type<NativeSkinFragmentPayload> TYPE = new Type<>(Identifier.parse(NativeSkinFragment.CHANNEL));
    /**
     * Writing unwraps the record's fragment; reading wraps the decoded fragment in a new payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSkinFragmentPayload> CODEC = CustomPacketPayload.codec(
            (value, output) -> NativeSkinFragment.TYPE.write(output, value.fragment),
            input -> new NativeSkinFragmentPayload(NativeSkinFragment.TYPE.read(input))
    );

    @Override
    public Type<NativeSkinFragmentPayload> type() {
        // Returns the shared constant, so every instance matches CODEC.
        return TYPE;
    }
}
