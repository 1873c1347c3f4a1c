/*
 * Carries a furnace, blast furnace or smoker presentation message, its bytes written and read only
 * by the message model's TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingMessage;

/** A furnace, blast furnace or smoker presentation. */
public record NativeCookingPayload(NativeCookingMessage message) implements CustomPacketPayload {
    /**
     * The channel comes from NativeCookingMessage.CHANNEL, so registration and any handler keyed
     * on that constant agree.
     */
    public static final Type<NativeCookingPayload> TYPE = new Type<>(Identifier.parse(NativeCookingMessage.CHANNEL));
    /**
     * The codec is a thin adapter: write passes the message to its TYPE, read wraps the decoded
     * message in a new record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeCookingPayload(NativeCookingMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingPayload> type() {
        return TYPE;
    }
}
