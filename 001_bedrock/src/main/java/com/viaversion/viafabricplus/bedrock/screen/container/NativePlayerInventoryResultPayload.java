package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;

/** The answer to a player inventory action. */
public record NativePlayerInventoryResultPayload(NativePlayerInventoryResult result) implements CustomPacketPayload {
    /**
     * Wraps the answer to a player inventory action as a custom packet payload. Its id is parsed
     * from the result's channel name, and its bytes are whatever NativePlayerInventoryResult.TYPE
     * reads and writes.
     */
    public static final Type<NativePlayerInventoryResultPayload> TYPE = new Type<>(Identifier.parse(NativePlayerInventoryResult.CHANNEL));
    /**
     * Encoding goes through NativePlayerInventoryResult.TYPE both ways, with nothing added around
     * it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativePlayerInventoryResultPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativePlayerInventoryResult.TYPE.write(buffer, payload.result),
        buffer -> new NativePlayerInventoryResultPayload(NativePlayerInventoryResult.TYPE.read(buffer))
    );

    @Override
    public Type<NativePlayerInventoryResultPayload> type() {
        // Always the one static TYPE, which ties the payload to its channel.
        return TYPE;
    }
}
