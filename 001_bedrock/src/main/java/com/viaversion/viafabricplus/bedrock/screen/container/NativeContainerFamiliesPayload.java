/*
 * Wraps a container message received on the families channel, the second payload that carries
 * NativeContainerMessage.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

/** Format 3 container offer for the other container families. */
public record NativeContainerFamiliesPayload(NativeContainerMessage message) implements CustomPacketPayload {
    /**
     * FAMILIES_CHANNEL separates this payload from the current one, although both decode the same
     * message type.
     */
    public static final Type<NativeContainerFamiliesPayload> TYPE = new Type<>(Identifier.parse(NativeContainerMessage.FAMILIES_CHANNEL));
    /**
     * Only the wrapped message goes through NativeContainerMessage.TYPE; the record adds no bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerFamiliesPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerFamiliesPayload(NativeContainerMessage.TYPE.read(buffer))
    );

    /**
     * Returns the shared TYPE for channel lookup.
     */
    @Override
    public Type<NativeContainerFamiliesPayload> type() {
        return TYPE;
    }
}
