/*
 * Wraps a NativeActorMessage as a custom packet payload. TYPE gives its channel identifier, and
 * CODEC serializes the message through NativeActorMessage.DATA_TYPE in both directions.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorMessage;

public record NativeActorDataPayload(NativeActorMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorDataPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_state_v7"));
    /**
     * Decoding builds a new payload from whatever DATA_TYPE reads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorDataPayload> CODEC = CustomPacketPayload.codec(
            (value, output) -> NativeActorMessage.DATA_TYPE.write(output, value.message),
            input -> new NativeActorDataPayload(NativeActorMessage.DATA_TYPE.read(input))
    );

    @Override
    public Type<NativeActorDataPayload> type() {
        return TYPE;
    }
}
