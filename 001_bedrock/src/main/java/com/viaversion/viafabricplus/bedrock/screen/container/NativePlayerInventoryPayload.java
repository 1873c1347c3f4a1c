package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;

/** The native player inventory presentation. */
public record NativePlayerInventoryPayload(NativePlayerInventoryMessage message) implements CustomPacketPayload {
    /**
     * Carries a player inventory presentation message as a custom packet payload. The type id is
     * parsed from the message's channel name, and the codec reads and writes through the message's
     * TYPE.
     */
    public static final Type<NativePlayerInventoryPayload> TYPE = new Type<>(Identifier.parse(NativePlayerInventoryMessage.CHANNEL));
    /**
     * The codec adds no fields of its own; the payload is exactly what
     * NativePlayerInventoryMessage.TYPE writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativePlayerInventoryPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativePlayerInventoryMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativePlayerInventoryPayload(NativePlayerInventoryMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativePlayerInventoryPayload> type() {
        // Always the shared TYPE, so every instance uses the same channel.
        return TYPE;
    }
}
