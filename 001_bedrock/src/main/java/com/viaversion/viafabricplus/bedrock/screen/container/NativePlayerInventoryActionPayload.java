/*
 * Carries one recipe book, search or preference action as a custom packet payload. The packet type
 * comes from the action's channel name, and the codec leaves all byte encoding to the action's own
 * TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;

/** A recipe book, search or preference action of the player inventory. */
public record NativePlayerInventoryActionPayload(NativePlayerInventoryAction action) implements CustomPacketPayload {
    /**
     * The channel string is parsed as an Identifier, so it must be a valid identifier or class
     * loading fails.
     */
    public static final Type<NativePlayerInventoryActionPayload> TYPE = new Type<>(Identifier.parse(NativePlayerInventoryAction.CHANNEL));
    /**
     * Writing and reading both go through NativePlayerInventoryAction.TYPE, so the wire format
     * lives there.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativePlayerInventoryActionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativePlayerInventoryAction.TYPE.write(buffer, payload.action),
        buffer -> new NativePlayerInventoryActionPayload(NativePlayerInventoryAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativePlayerInventoryActionPayload> type() {
        return TYPE;
    }
}
