/*
 * Wraps progress of the cooking menu on screen as a custom payload, encoded only through the
 * progress model's TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingProgress;

/** Progress of the cooking menu being shown. */
public record NativeCookingProgressPayload(NativeCookingProgress progress) implements CustomPacketPayload {
    /**
     * The identifier is parsed from NativeCookingProgress.CHANNEL, tying the network channel to
     * the model constant.
     */
    public static final Type<NativeCookingProgressPayload> TYPE = new Type<>(Identifier.parse(NativeCookingProgress.CHANNEL));
    /**
     * Both directions forward to NativeCookingProgress.TYPE with no added bytes, so sender and
     * receiver must use that same type to stay aligned.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingProgressPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingProgress.TYPE.write(buffer, payload.progress),
        buffer -> new NativeCookingProgressPayload(NativeCookingProgress.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingProgressPayload> type() {
        return TYPE;
    }
}
