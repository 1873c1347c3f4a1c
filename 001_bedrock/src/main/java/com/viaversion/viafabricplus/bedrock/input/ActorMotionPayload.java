/*
 * Carries an ActorMotionCommand as a custom payload. TYPE and CODEC form the pair used to register
 * it, and the codec writes nothing beyond what ActorMotionCommand.TYPE writes.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.ActorMotionCommand;

/**
 * The id is ActorMotionCommand.CHANNEL; the codec delegates to ActorMotionCommand.TYPE.
 */
public record ActorMotionPayload(ActorMotionCommand command) implements CustomPacketPayload {
    /**
     * Identifier.parse throws if the channel string is not a valid identifier, so a bad channel
     * fails class initialisation.
     */
    public static final Type<ActorMotionPayload> TYPE = new Type<>(Identifier.parse(ActorMotionCommand.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, ActorMotionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> ActorMotionCommand.TYPE.write(buffer, payload.command()),
        buffer -> new ActorMotionPayload(ActorMotionCommand.TYPE.read(buffer))
    );

    /**
     * Every instance reports this single type, so every instance goes out on one channel.
     */
    @Override
    public Type<ActorMotionPayload> type() {
        return TYPE;
    }
}
