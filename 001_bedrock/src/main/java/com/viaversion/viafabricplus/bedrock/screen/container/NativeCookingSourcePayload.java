/*
 * Wraps one touch source pick on a cooking screen as a custom payload, encoded only by the source
 * action model's TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;

/** A touch source pick on a cooking screen. */
public record NativeCookingSourcePayload(NativeCookingSourceAction action) implements CustomPacketPayload {
    /**
     * The channel name comes from NativeCookingSourceAction.CHANNEL, so the registration here and
     * the receiving side share a single constant.
     */
    public static final Type<NativeCookingSourcePayload> TYPE = new Type<>(Identifier.parse(NativeCookingSourceAction.CHANNEL));
    /**
     * The codec adapts the model's TYPE to a payload: write forwards the action, read wraps the
     * decoded action in a new record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingSourcePayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingSourceAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeCookingSourcePayload(NativeCookingSourceAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingSourcePayload> type() {
        return TYPE;
    }
}
