/*
 * Sends a NativeCookingAction as a custom payload on the channel named by
 * NativeCookingAction.CHANNEL. Both directions of the codec delegate to the action's own TYPE, so
 * this record adds no framing of its own.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingAction;

/** A recipe action of the cooking recipe book. */
public record NativeCookingActionPayload(NativeCookingAction action) implements CustomPacketPayload {
    /**
     * Parsed once at class load; Identifier.parse throws if CHANNEL is not a valid identifier.
     */
    public static final Type<NativeCookingActionPayload> TYPE = new Type<>(Identifier.parse(NativeCookingAction.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingActionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeCookingActionPayload(NativeCookingAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingActionPayload> type() {
        return TYPE;
    }
}
