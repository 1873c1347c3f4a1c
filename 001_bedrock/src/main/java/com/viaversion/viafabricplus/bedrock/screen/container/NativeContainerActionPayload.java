/*
 * Wraps a native container action as a custom payload for the translator's container action
 * channel.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerAction;

/** A native container action sent to the translator. */
public record NativeContainerActionPayload(NativeContainerAction action) implements CustomPacketPayload {
    /**
     * The id is parsed from NativeContainerAction.CHANNEL, so this payload uses the same channel
     * the action model declares.
     */
    public static final Type<NativeContainerActionPayload> TYPE = new Type<>(Identifier.parse(NativeContainerAction.CHANNEL));
    /**
     * Encoding and decoding go entirely through NativeContainerAction.TYPE; the record wraps the
     * action and adds no fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerActionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeContainerActionPayload(NativeContainerAction.TYPE.read(buffer))
    );

    /**
     * Returns the shared TYPE.
     */
    @Override
    public Type<NativeContainerActionPayload> type() {
        return TYPE;
    }
}
