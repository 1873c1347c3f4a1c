/*
 * Wraps a NativeContainerMessage as a custom payload on the channel named by
 * NativeContainerMessage.CHANNEL. Encoding and decoding are both handed to the message's own TYPE,
 * so this record adds nothing to the bytes on the wire.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

/** Format 1 container offer: carries NativeContainerMessage with its own codec. */
public record NativeContainerPayload(NativeContainerMessage message) implements CustomPacketPayload {
    /**
     * Identifier.parse runs once at class load and throws if CHANNEL is not a valid identifier, so
     * a bad constant fails when the class is first used.
     */
    public static final Type<NativeContainerPayload> TYPE = new Type<>(Identifier.parse(NativeContainerMessage.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerPayload(NativeContainerMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerPayload> type() {
        return TYPE;
    }
}
