/*
 * Wraps a bundle action so Fabric networking can send it to the translator as a custom payload.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeBundleAction;

/** A bundle action of the player inventory. */
public record NativeBundleActionPayload(NativeBundleAction action) implements CustomPacketPayload {
    /**
     * The id is parsed from the action's channel string, so both sides use one channel name.
     */
    public static final Type<NativeBundleActionPayload> TYPE = new Type<>(Identifier.parse(NativeBundleAction.CHANNEL));
    /**
     * Only the wrapped action is written and read, through NativeBundleAction.TYPE; the record
     * adds no bytes of its own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBundleActionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeBundleAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeBundleActionPayload(NativeBundleAction.TYPE.read(buffer))
    );

    /**
     * Returns the shared TYPE, which selects the channel.
     */
    @Override
    public Type<NativeBundleActionPayload> type() {
        return TYPE;
    }
}
