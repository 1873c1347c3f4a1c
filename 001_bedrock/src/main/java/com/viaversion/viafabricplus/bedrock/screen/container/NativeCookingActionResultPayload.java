/*
 * Wraps a NativeCookingActionResult as a custom payload on the channel named by
 * NativeCookingActionResult.CHANNEL. Encoding and decoding both go through the result's own TYPE.
 * NativeCookingActions.result matches the decoded result against the pending recipe request.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;

/** The answer to a cooking recipe action. */
public record NativeCookingActionResultPayload(NativeCookingActionResult result) implements CustomPacketPayload {
    /**
     * Parsed once at class load; Identifier.parse throws if CHANNEL is not a valid identifier.
     */
    public static final Type<NativeCookingActionResultPayload> TYPE = new Type<>(Identifier.parse(NativeCookingActionResult.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingActionResultPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingActionResult.TYPE.write(buffer, payload.result),
        buffer -> new NativeCookingActionResultPayload(NativeCookingActionResult.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingActionResultPayload> type() {
        return TYPE;
    }
}
