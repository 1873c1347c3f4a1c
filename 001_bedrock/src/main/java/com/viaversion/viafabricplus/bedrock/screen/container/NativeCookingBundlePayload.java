/*
 * Wraps one cooking bundle action as a custom payload whose bytes are entirely those of the action
 * model's own TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;

/** A bundle action on a cooking screen. */
public record NativeCookingBundlePayload(NativeCookingBundleAction action) implements CustomPacketPayload {
    /**
     * The channel id is parsed from the model's CHANNEL constant, so this payload and its receiver
     * register under one shared name.
     */
    public static final Type<NativeCookingBundlePayload> TYPE = new Type<>(Identifier.parse(NativeCookingBundleAction.CHANNEL));
    /**
     * The writer and reader only forward to NativeCookingBundleAction.TYPE and add no framing, so
     * both ends must encode with that same TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingBundlePayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingBundleAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeCookingBundlePayload(NativeCookingBundleAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingBundlePayload> type() {
        return TYPE;
    }
}
