/*
 * Delivers the translator's reply to a cooking hold step, with the reply's encoding left wholly to
 * its model TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;

/** The answer to a cooking hold step. */
public record NativeCookingHoldResultPayload(NativeCookingHoldResult result) implements CustomPacketPayload {
    /**
     * The id is built once from NativeCookingHoldResult.CHANNEL and shared by every payload of
     * this record through type().
     */
    public static final Type<NativeCookingHoldResultPayload> TYPE = new Type<>(Identifier.parse(NativeCookingHoldResult.CHANNEL));
    /**
     * Writing and reading delegate to NativeCookingHoldResult.TYPE; the record contributes no
     * bytes, so this codec is exactly that type's format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingHoldResultPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingHoldResult.TYPE.write(buffer, payload.result),
        buffer -> new NativeCookingHoldResultPayload(NativeCookingHoldResult.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingHoldResultPayload> type() {
        return TYPE;
    }
}
