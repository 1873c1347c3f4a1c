/*
 * Wraps an ActorSpatialCommand as a custom payload, so the game's networking can send and receive
 * it on the command's channel.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.ActorSpatialCommand;

/**
 * Carries a {@link ActorSpatialCommand} on ActorSpatialCommand.CHANNEL. Reading and writing both go through
 * ActorSpatialCommand.TYPE, which defines the wire format.
 */
public record ActorSpatialPayload(ActorSpatialCommand command) implements CustomPacketPayload {
    /**
     * The payload type is keyed by the identifier parsed from the command's channel string.
     */
    public static final Type<ActorSpatialPayload> TYPE = new Type<>(Identifier.parse(ActorSpatialCommand.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, ActorSpatialPayload> CODEC = CustomPacketPayload.codec(
            (value, output) -> ActorSpatialCommand.TYPE.write(output, value.command),
            input -> new ActorSpatialPayload(ActorSpatialCommand.TYPE.read(input))
    );

    @Override
    public Type<ActorSpatialPayload> type() {
        // Returns the shared TYPE so that this payload is matched with the codec registered for
        // that type.
        return TYPE;
    }
}
