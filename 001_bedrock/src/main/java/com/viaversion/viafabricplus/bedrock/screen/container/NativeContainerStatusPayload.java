/*
 * Wraps a NativeContainerStatus as a custom payload on the channel named by
 * NativeContainerStatus.CHANNEL. Writing and reading both go through the status's own TYPE, so the
 * payload's byte layout is exactly the status's layout.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerStatus;

/** The translator's answer to an ACTIVATE of native actions. */
public record NativeContainerStatusPayload(NativeContainerStatus status) implements CustomPacketPayload {
    /**
     * Parsed once at class load; Identifier.parse throws if CHANNEL is not a valid identifier.
     */
    public static final Type<NativeContainerStatusPayload> TYPE = new Type<>(Identifier.parse(NativeContainerStatus.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerStatusPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerStatus.TYPE.write(buffer, payload.status),
        buffer -> new NativeContainerStatusPayload(NativeContainerStatus.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerStatusPayload> type() {
        return TYPE;
    }
}
