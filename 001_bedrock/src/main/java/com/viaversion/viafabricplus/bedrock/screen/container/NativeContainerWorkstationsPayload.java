/*
 * Wraps the same NativeContainerMessage type that NativeContainerPayload carries, but registers it
 * on WORKSTATIONS_CHANNEL. Only the channel tells the two offers apart, because both codecs hand
 * the bytes to NativeContainerMessage.TYPE unchanged.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

/** Format 4 container offer for the workstations. */
public record NativeContainerWorkstationsPayload(NativeContainerMessage message) implements CustomPacketPayload {
    /**
     * The channel id is the only difference from NativeContainerPayload; if the two channel
     * constants were equal, the two types would share an id.
     */
    public static final Type<NativeContainerWorkstationsPayload> TYPE = new Type<>(Identifier.parse(NativeContainerMessage.WORKSTATIONS_CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerWorkstationsPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerWorkstationsPayload(NativeContainerMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerWorkstationsPayload> type() {
        return TYPE;
    }
}
