/*
 * Wraps one NativeAnimationMessage as a custom payload. TYPE takes its identifier from the
 * message's channel string, and CODEC hands both reading and writing to the message's own TYPE, so
 * the bytes on the wire are exactly the message's format with nothing added.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;

/**
 * Carries a {@link NativeAnimationMessage} on NativeAnimationMessage.CHANNEL. Reading and writing both go through
 * NativeAnimationMessage.TYPE, which defines the wire format.
 */
public record NativeAnimationPayload(NativeAnimationMessage message) implements CustomPacketPayload {
    /**
     * Parsed from the channel string once, when the class loads.
     */
    public static final Type<NativeAnimationPayload> TYPE = new Type<>(Identifier.parse(NativeAnimationMessage.CHANNEL));
    /**
     * Writing unwraps the record's message; reading wraps the decoded message in a new payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeAnimationPayload> CODEC = CustomPacketPayload.codec(
            (value, output) -> NativeAnimationMessage.TYPE.write(output, value.message),
            input -> new NativeAnimationPayload(NativeAnimationMessage.TYPE.read(input))
    );

    @Override
    public Type<NativeAnimationPayload> type() {
        // Returns the shared constant, so every instance matches CODEC.
        return TYPE;
    }
}
