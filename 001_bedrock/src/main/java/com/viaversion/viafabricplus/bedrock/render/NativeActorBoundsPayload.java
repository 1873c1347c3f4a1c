/*
 * Wraps one NativeActorBoundsMessage as a custom payload. TYPE takes its identifier from the
 * message's channel string, and CODEC hands both reading and writing to the message's own TYPE, so
 * the bytes on the wire are exactly the message's format with nothing added.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;

/**
 * Carries a {@link NativeActorBoundsMessage} on NativeActorBoundsMessage.CHANNEL. Reading and writing both go through
 * NativeActorBoundsMessage.TYPE, which defines the wire format.
 */
public record NativeActorBoundsPayload(NativeActorBoundsMessage bounds) implements CustomPacketPayload {
    /**
     * Parsed from the channel string once, when the class loads.
     */
    public static final Type<NativeActorBoundsPayload> TYPE = new Type<>(Identifier.parse(NativeActorBoundsMessage.CHANNEL));
    /**
     * Writing unwraps the record's bounds; reading wraps the decoded message in a new payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorBoundsPayload> CODEC = CustomPacketPayload.codec(
            (value, output) -> NativeActorBoundsMessage.TYPE.write(output, value.bounds),
            input -> new NativeActorBoundsPayload(NativeActorBoundsMessage.TYPE.read(input))
    );

    @Override
    public Type<NativeActorBoundsPayload> type() {
        // Returns the shared constant, so every instance reports the same type as CODEC.
        return TYPE;
    }
}
