/*
 * Wraps a form message as a custom packet payload; the record adds no bytes of its own, so its
 * wire format is exactly the message codec's.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeFormMessage;

/**
 * Carries a NativeFormMessage on its channel, written and read with the message's own codec.
 */
public record NativeFormPayload(NativeFormMessage message) implements CustomPacketPayload {
    /**
     * The channel string is parsed into an identifier once, when the class loads, and every
     * payload instance shares it.
     */
    public static final Type<NativeFormPayload> TYPE = new Type<>(Identifier.parse(NativeFormMessage.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeFormPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeFormMessage.TYPE.write(buf, payload.message),
            buf -> new NativeFormPayload(NativeFormMessage.TYPE.read(buf))
    );

    /**
     * Returns the shared TYPE so the payload is matched to the codec registered for this channel.
     */
    @Override
    public Type<NativeFormPayload> type() {
        return TYPE;
    }
}
