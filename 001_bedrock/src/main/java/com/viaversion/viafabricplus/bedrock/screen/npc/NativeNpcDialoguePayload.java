/*
 * Wraps an NPC dialogue message as a custom packet payload on the dialogue channel; it shares the
 * message codec with the editor payload, so the two differ only in channel.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;

/**
 * Carries an NPC dialogue scene (a NativeNpcDialogueMessage) on the dialogue channel, written and read
 * with the message's own codec.
 */
public record NativeNpcDialoguePayload(NativeNpcDialogueMessage message) implements CustomPacketPayload {
    public static final Type<NativeNpcDialoguePayload> TYPE = new Type<>(Identifier.parse(NativeNpcDialogueMessage.CHANNEL));
    /**
     * The writer passes the record's message straight to the message codec, and the reader builds
     * a new record around each decoded message.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeNpcDialoguePayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeNpcDialogueMessage.TYPE.write(buf, payload.message),
            buf -> new NativeNpcDialoguePayload(NativeNpcDialogueMessage.TYPE.read(buf))
    );

    /**
     * Returning TYPE ties this payload to the dialogue channel, not the editor one.
     */
    @Override
    public Type<NativeNpcDialoguePayload> type() {
        return TYPE;
    }
}
