/*
 * Wraps one NativeProjectileOwnerMessage as a custom payload. TYPE takes its identifier from the
 * message's channel string, and CODEC hands both reading and writing to the message's own TYPE, so
 * the bytes on the wire are exactly the message's format with nothing added.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeProjectileOwnerMessage;

/**
 * Carries projectile owners on NativeProjectileOwnerMessage.CHANNEL. Reading and writing both go
 * through NativeProjectileOwnerMessage.TYPE, which defines the wire format.
 */
public record ProjectileOwnerPayload(NativeProjectileOwnerMessage message) implements CustomPacketPayload {
    /**
     * Parsed from the channel string once, when the class loads.
     */
    public static final Type<ProjectileOwnerPayload> TYPE = new Type<>(Identifier.parse(NativeProjectileOwnerMessage.CHANNEL));
    /**
     * Writing unwraps the record's message; reading wraps the decoded message in a new payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectileOwnerPayload> CODEC = CustomPacketPayload.codec(
            (value, output) -> NativeProjectileOwnerMessage.TYPE.write(output, value.message),
            input -> new ProjectileOwnerPayload(NativeProjectileOwnerMessage.TYPE.read(input))
    );

    @Override
    public Type<ProjectileOwnerPayload> type() {
        // Returns the shared constant, so every instance reports the same type as CODEC.
        return TYPE;
    }
}
