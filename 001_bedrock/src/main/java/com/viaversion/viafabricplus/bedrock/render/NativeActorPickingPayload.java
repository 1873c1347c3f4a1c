/*
 * Wraps one NativeActorPickingMessage as a custom payload. TYPE takes its identifier from the
 * message's channel string, and CODEC hands both reading and writing to the message's own TYPE, so
 * the bytes on the wire are exactly the message's format with nothing added.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;

/**
 * Carries a {@link NativeActorPickingMessage} on NativeActorPickingMessage.CHANNEL. Reading and writing both go through
 * NativeActorPickingMessage.TYPE, which defines the wire format.
 */
public record NativeActorPickingPayload(NativeActorPickingMessage message) implements CustomPacketPayload {
    /**
     * Parsed from the channel string once, when the class loads.
     */
    public static final Type<NativeActorPickingPayload> TYPE = new Type<>(Identifier.parse(NativeActorPickingMessage.CHANNEL));
    /**
     * Writing unwraps the record's message; reading wraps the decoded message in a new payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorPickingPayload> CODEC = CustomPacketPayload.codec(
            (value, output) -> NativeActorPickingMessage.TYPE.write(output, value.message),
            input -> new NativeActorPickingPayload(NativeActorPickingMessage.TYPE.read(input))
    );

    @Override
    public Type<NativeActorPickingPayload> type() {
        // Returns the shared constant, so every instance reports the same type as CODEC.
        return TYPE;
    }
}
