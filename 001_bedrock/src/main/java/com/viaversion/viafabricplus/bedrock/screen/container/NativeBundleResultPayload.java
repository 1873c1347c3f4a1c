/*
 * Wraps the translator's answer to a bundle action as a custom payload received by the client.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeBundleResult;

/** The answer to a player inventory bundle action. */
public record NativeBundleResultPayload(NativeBundleResult result) implements CustomPacketPayload {
    /**
     * The id comes from NativeBundleResult.CHANNEL, the channel the receiver is registered on.
     */
    public static final Type<NativeBundleResultPayload> TYPE = new Type<>(Identifier.parse(NativeBundleResult.CHANNEL));
    /**
     * The codec carries only the wrapped result, through NativeBundleResult.TYPE; the record adds
     * nothing to the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBundleResultPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeBundleResult.TYPE.write(buffer, payload.result),
        buffer -> new NativeBundleResultPayload(NativeBundleResult.TYPE.read(buffer))
    );

    /**
     * Returns the shared TYPE for channel lookup.
     */
    @Override
    public Type<NativeBundleResultPayload> type() {
        return TYPE;
    }
}
