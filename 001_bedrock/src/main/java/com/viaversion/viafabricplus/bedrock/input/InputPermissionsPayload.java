/*
 * Carries PlayerInputPermissions as a custom payload. The record adds no fields, so its bytes on
 * the wire are exactly what PlayerInputPermissions.TYPE writes and reads.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;

/**
 * The id is PlayerInputPermissions.CHANNEL; the codec delegates to PlayerInputPermissions.TYPE.
 */
public record InputPermissionsPayload(PlayerInputPermissions permissions) implements CustomPacketPayload {
    /**
     * Parsed once when the class initialises, and an invalid channel string makes that
     * initialisation fail.
     */
    public static final Type<InputPermissionsPayload> TYPE = new Type<>(Identifier.parse(PlayerInputPermissions.CHANNEL));
    /**
     * The reader builds a new record around each decoded permissions value, and the writer unwraps
     * the same component.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InputPermissionsPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInputPermissions.TYPE.write(buffer, payload.permissions()),
        buffer -> new InputPermissionsPayload(PlayerInputPermissions.TYPE.read(buffer))
    );

    @Override
    public Type<InputPermissionsPayload> type() {
        // Every instance uses this single type.
        return TYPE;
    }
}
