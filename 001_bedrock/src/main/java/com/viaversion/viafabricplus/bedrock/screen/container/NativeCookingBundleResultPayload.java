/*
 * Carries the translator's answer to a cooking bundle action, reading and writing it only through
 * the result model's TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingBundleResult;

/** The answer to a cooking bundle action. */
public record NativeCookingBundleResultPayload(NativeCookingBundleResult result) implements CustomPacketPayload {
    /**
     * The identifier comes from NativeCookingBundleResult.CHANNEL, which keeps the registered
     * channel in step with the model it carries.
     */
    public static final Type<NativeCookingBundleResultPayload> TYPE = new Type<>(Identifier.parse(NativeCookingBundleResult.CHANNEL));
    /**
     * The decoder builds a new record around whatever TYPE.read returns; since nothing else is on
     * the wire, a mismatch in TYPE would misread the whole buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingBundleResultPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingBundleResult.TYPE.write(buffer, payload.result),
        buffer -> new NativeCookingBundleResultPayload(NativeCookingBundleResult.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingBundleResultPayload> type() {
        return TYPE;
    }
}
