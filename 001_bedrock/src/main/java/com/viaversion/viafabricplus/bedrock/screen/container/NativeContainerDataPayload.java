/*
 * Wraps container data values from the translator as a custom payload.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerData;

/** Live data values of an open native container. */
public record NativeContainerDataPayload(NativeContainerData data) implements CustomPacketPayload {
    /**
     * The id is parsed from NativeContainerData.CHANNEL, the name both sides share for these
     * values.
     */
    public static final Type<NativeContainerDataPayload> TYPE = new Type<>(Identifier.parse(NativeContainerData.CHANNEL));
    /**
     * The codec reads and writes only the wrapped data through NativeContainerData.TYPE; nothing
     * else goes into the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerDataPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerData.TYPE.write(buffer, payload.data),
        buffer -> new NativeContainerDataPayload(NativeContainerData.TYPE.read(buffer))
    );

    /**
     * Returns the shared TYPE.
     */
    @Override
    public Type<NativeContainerDataPayload> type() {
        return TYPE;
    }
}
