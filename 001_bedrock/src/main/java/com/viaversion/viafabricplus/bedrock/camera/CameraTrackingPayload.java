/*
 * Wraps a CameraTrackingState as a custom packet payload that the game's payload registry can
 * encode and decode by its Type. The wire form is that of the state alone.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.CameraTrackingState;

/**
 * The id is CameraTrackingState.CHANNEL; the codec delegates to CameraTrackingState.TYPE.
 */
public record CameraTrackingPayload(CameraTrackingState state) implements CustomPacketPayload {
    public static final Type<CameraTrackingPayload> TYPE = new Type<>(Identifier.parse(CameraTrackingState.CHANNEL));
    /**
     * The encoder delegates payload.state() to the state's codec, and the decoder returns a new
     * payload for each state read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraTrackingPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CameraTrackingState.TYPE.write(buffer, payload.state()),
        buffer -> new CameraTrackingPayload(CameraTrackingState.TYPE.read(buffer))
    );

    @Override
    public Type<CameraTrackingPayload> type() {
        return TYPE;
    }
}
