/*
 * Carries a MovementEffect as a custom payload. The codec adds nothing around
 * MovementEffect.TYPE's own encoding.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.MovementEffect;

/**
 * The id is MovementEffect.CHANNEL; the codec delegates to MovementEffect.TYPE.
 */
public record MovementEffectPayload(MovementEffect effect) implements CustomPacketPayload {
    /**
     * Parsed once when the class initialises, and an invalid channel string makes that
     * initialisation fail.
     */
    public static final Type<MovementEffectPayload> TYPE = new Type<>(Identifier.parse(MovementEffect.CHANNEL));
    /**
     * The writer takes the effect out of the record, and the reader wraps a freshly read effect in
     * a new record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MovementEffectPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> MovementEffect.TYPE.write(buffer, payload.effect()),
        buffer -> new MovementEffectPayload(MovementEffect.TYPE.read(buffer))
    );

    @Override
    public Type<MovementEffectPayload> type() {
        // There is one fixed type for every instance.
        return TYPE;
    }
}
