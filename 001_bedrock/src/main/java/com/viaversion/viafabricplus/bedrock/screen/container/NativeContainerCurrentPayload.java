/*
 * Wraps a container message received on the current channel, one of two payloads that carry the
 * same message model.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

/** Format 2 container offer, which carries native actions. */
public record NativeContainerCurrentPayload(NativeContainerMessage message) implements CustomPacketPayload {
    /**
     * Uses CURRENT_CHANNEL, which keeps this payload apart from the families payload that shares
     * NativeContainerMessage.
     */
    public static final Type<NativeContainerCurrentPayload> TYPE = new Type<>(Identifier.parse(NativeContainerMessage.CURRENT_CHANNEL));
    /**
     * Only the wrapped message is written and read, through NativeContainerMessage.TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerCurrentPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerCurrentPayload(NativeContainerMessage.TYPE.read(buffer))
    );

    /**
     * Returns the shared TYPE.
     */
    @Override
    public Type<NativeContainerCurrentPayload> type() {
        return TYPE;
    }
}
