/*
 * Wraps an NPC dialogue message as a custom packet payload on the editor channel, so the same
 * message model travels apart from ordinary dialogue scenes.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;

/**
 * Carries an NPC editor scene (a NativeNpcDialogueMessage) on the editor channel, written and read
 * with the message's own codec.
 */
public record NativeNpcEditorPayload(NativeNpcDialogueMessage message) implements CustomPacketPayload {
    /**
     * Uses EDITOR_CHANNEL rather than CHANNEL, which is the only thing separating this type from
     * the dialogue payload's.
     */
    public static final Type<NativeNpcEditorPayload> TYPE = new Type<>(Identifier.parse(NativeNpcDialogueMessage.EDITOR_CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeNpcEditorPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> NativeNpcDialogueMessage.TYPE.write(buf, payload.message),
            buf -> new NativeNpcEditorPayload(NativeNpcDialogueMessage.TYPE.read(buf))
    );

    /**
     * Returns the editor TYPE so a received buffer is decoded into this record.
     */
    @Override
    public Type<NativeNpcEditorPayload> type() {
        return TYPE;
    }
}
