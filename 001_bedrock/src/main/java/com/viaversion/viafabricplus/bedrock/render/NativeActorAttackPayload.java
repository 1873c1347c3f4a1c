package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorAttack;

/**
 * Carries an attack on a natively picked actor to the server on NativeActorAttack.CHANNEL. Reading
 * and writing both go through NativeActorAttack.TYPE, which defines the wire format.
 */
public record NativeActorAttackPayload(NativeActorAttack attack) implements CustomPacketPayload {
    public static final Type<NativeActorAttackPayload> TYPE = new Type<>(Identifier.parse(NativeActorAttack.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorAttackPayload> CODEC = CustomPacketPayload.codec(
            (value, output) -> NativeActorAttack.TYPE.write(output, value.attack),
            input -> new NativeActorAttackPayload(NativeActorAttack.TYPE.read(input))
    );

    @Override
    public Type<NativeActorAttackPayload> type() {
        return TYPE;
    }
}
