/*
 * Wraps a UI context confirmation as a custom packet payload on the channel named by
 * NativeUiContext.CHANNEL, with a stream codec that writes and reads it through the confirmation's
 * own TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;

/**
 * Tells the server which UI program generation the client runs, written with the
 * confirmation's own codec.
 */
public record NativeUiContextPayload(NativeUiContext.Confirmation confirmation) implements CustomPacketPayload {
    public static final Type<NativeUiContextPayload> TYPE = new Type<>(Identifier.parse(NativeUiContext.CHANNEL));
    /**
     * Encoding and decoding are left wholly to Confirmation.TYPE, so the wire format follows that
     * codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeUiContextPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeUiContext.Confirmation.TYPE.write(buffer, payload.confirmation),
        buffer -> new NativeUiContextPayload(NativeUiContext.Confirmation.TYPE.read(buffer))
    );

    @Override
    public Type<NativeUiContextPayload> type() {
        return TYPE;
    }
}
