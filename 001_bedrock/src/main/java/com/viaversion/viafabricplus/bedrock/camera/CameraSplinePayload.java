/*
 * Wraps a CameraSplineState as a custom packet payload keyed by its Type. The payload writes and
 * reads nothing beyond the wrapped state.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.CameraSplineState;

/**
 * The id is CameraSplineState.CHANNEL; the codec delegates to CameraSplineState.TYPE.
 */
public record CameraSplinePayload(CameraSplineState state) implements CustomPacketPayload {
    public static final Type<CameraSplinePayload> TYPE = new Type<>(Identifier.parse(CameraSplineState.CHANNEL));
    /**
     * The writer passes the buffer and the record's state to the state's codec, and the reader
     * wraps whatever that codec decodes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraSplinePayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CameraSplineState.TYPE.write(buffer, payload.state()),
        buffer -> new CameraSplinePayload(CameraSplineState.TYPE.read(buffer))
    );

    @Override
    public Type<CameraSplinePayload> type() {
        return TYPE;
    }
}
