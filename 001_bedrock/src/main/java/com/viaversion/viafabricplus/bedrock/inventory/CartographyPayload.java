/*
 * Carries a CartographyState as a custom packet payload; the shared TYPE and the CODEC built on it
 * are what type() and the codec expose.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.CartographyState;

/**
 * The id is CartographyState.CHANNEL; the codec delegates to CartographyState.TYPE.
 */
public record CartographyPayload(CartographyState state) implements CustomPacketPayload {
    public static final Type<CartographyPayload> TYPE = new Type<>(Identifier.parse(CartographyState.CHANNEL));
    /**
     * The encoder and the decoder both hand off to CartographyState.TYPE, so the payload's bytes
     * are exactly that type's format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CartographyState.TYPE.write(buffer, payload.state()),
        buffer -> new CartographyPayload(CartographyState.TYPE.read(buffer))
    );

    @Override
    public Type<CartographyPayload> type() {
        return TYPE;
    }
}
