/*
 * Carries a PlayerInput sample as a custom packet payload, pairing a fixed TYPE with a CODEC that
 * type() points each instance back to.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInput;

/**
 * The raw key bitmask (see BedrockInputPermissions.sample); the id is PlayerInput.CHANNEL and the codec delegates to PlayerInput.TYPE.
 */
public record RawInputPayload(PlayerInput input) implements CustomPacketPayload {
    public static final Type<RawInputPayload> TYPE = new Type<>(Identifier.parse(PlayerInput.CHANNEL));
    /**
     * Encoding and decoding both use PlayerInput.TYPE, so the wire format is that type's own and
     * no extra framing is added.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RawInputPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInput.TYPE.write(buffer, payload.input()),
        buffer -> new RawInputPayload(PlayerInput.TYPE.read(buffer))
    );

    @Override
    public Type<RawInputPayload> type() {
        return TYPE;
    }
}
