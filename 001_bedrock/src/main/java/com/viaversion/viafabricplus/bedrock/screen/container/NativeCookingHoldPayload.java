/*
 * Sends one hold-for-quantity step on a cooking slot as a custom payload, serialised by the hold
 * action model's TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;

/** A hold-for-quantity step on a cooking slot. */
public record NativeCookingHoldPayload(NativeCookingHoldAction action) implements CustomPacketPayload {
    /**
     * The channel name is taken from NativeCookingHoldAction.CHANNEL rather than written here, so
     * both sides use one constant.
     */
    public static final Type<NativeCookingHoldPayload> TYPE = new Type<>(Identifier.parse(NativeCookingHoldAction.CHANNEL));
    /**
     * The encoder writes only the wrapped action through its TYPE, and the decoder reads it back
     * in the same form.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingHoldPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingHoldAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeCookingHoldPayload(NativeCookingHoldAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingHoldPayload> type() {
        return TYPE;
    }
}
