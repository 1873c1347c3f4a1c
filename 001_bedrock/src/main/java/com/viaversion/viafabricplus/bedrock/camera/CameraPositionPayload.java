/*
 * Wraps a CameraPositionState as a custom packet payload that the game's payload registry looks up
 * by its Type. The bytes sent are only those of the wrapped state.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.CameraPositionState;

/**
 * The id is CameraPositionState.CHANNEL; the codec delegates to CameraPositionState.TYPE.
 */
public record CameraPositionPayload(CameraPositionState state) implements CustomPacketPayload {
    public static final Type<CameraPositionPayload> TYPE = new Type<>(Identifier.parse(CameraPositionState.CHANNEL));
    /**
     * The encoder writes payload.state() into the buffer, and the decoder wraps each freshly read
     * state in a new record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraPositionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CameraPositionState.TYPE.write(buffer, payload.state()),
        buffer -> new CameraPositionPayload(CameraPositionState.TYPE.read(buffer))
    );

    @Override
    public Type<CameraPositionPayload> type() {
        return TYPE;
    }
}
