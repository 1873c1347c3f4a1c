/*
 * Carries one actor's underwater movement speed as a custom packet payload with its own
 * hand-written codec, unlike the sibling payloads that delegate to a model type.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viaversion.api.type.Types;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * An actor's replicated underwater movement speed: the entity id as a VarInt, then the speed.
 */
public record UnderwaterMovementPayload(Attribute attribute) implements CustomPacketPayload {
    public static final Type<UnderwaterMovementPayload> TYPE = new Type<>(Identifier.parse("viabedrock:underwater_movement"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UnderwaterMovementPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> {
            // Entity id 300 takes two VarInt bytes, and the float adds four, giving six bytes; the
            // decoder reads in this same order.
            Types.VAR_INT.writePrimitive(buffer, payload.attribute().entityId());
            buffer.writeFloat(payload.attribute().speed());
        },
        buffer -> new UnderwaterMovementPayload(new Attribute(Types.VAR_INT.readPrimitive(buffer), buffer.readFloat()))
    );

    @Override
    public Type<UnderwaterMovementPayload> type() {
        return TYPE;
    }

    /**
     * Plain value pair; the codec writes the entity id before the speed.
     */
    public record Attribute(int entityId, float speed) {
    }
}
