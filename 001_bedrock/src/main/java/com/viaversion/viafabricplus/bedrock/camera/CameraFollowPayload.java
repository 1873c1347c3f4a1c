/*
 * Wraps a CameraFollowState as a custom packet payload so the game's payload registry can send and
 * receive it by its Type. The payload adds nothing to the state on the wire.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.CameraFollowState;

/**
 * The id is CameraFollowState.CHANNEL; the codec delegates to CameraFollowState.TYPE.
 */
public record CameraFollowPayload(CameraFollowState state) implements CustomPacketPayload {
    public static final Type<CameraFollowPayload> TYPE = new Type<>(Identifier.parse(CameraFollowState.CHANNEL));
    /**
     * The writer takes the payload and then the buffer, as the encoder expects, and the reader
     * builds a new payload around each decoded state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraFollowPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CameraFollowState.TYPE.write(buffer, payload.state()),
        buffer -> new CameraFollowPayload(CameraFollowState.TYPE.read(buffer))
    );

    @Override
    public Type<CameraFollowPayload> type() {
        return TYPE;
    }
}
