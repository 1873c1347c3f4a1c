/*
 * Wraps a primitive-shapes message as a custom network payload whose codec delegates both
 * directions to the message type's own writer and reader, with type() returning the single shared
 * TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render.shapes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PrimitiveShapesMessage;

/**
 * Custom payload carrying a {@link PrimitiveShapesMessage}, encoded and decoded with the message's own codec.
 */
public record PrimitiveShapesPayload(PrimitiveShapesMessage message) implements CustomPacketPayload {
    /**
     * Payload type keyed by a namespaced identifier parsed once at class load.
     */
    public static final Type<PrimitiveShapesPayload> TYPE = new Type<>(Identifier.parse("viabedrock:primitive_shapes_v1"));

    /**
     * Only the wrapped message is written, so decoding rebuilds the payload from exactly what the
     * message reader consumes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PrimitiveShapesPayload> CODEC =
            CustomPacketPayload.codec(
                    (payload, buffer) -> PrimitiveShapesMessage.TYPE.write(buffer, payload.message),
                    buffer -> new PrimitiveShapesPayload(PrimitiveShapesMessage.TYPE.read(buffer))
            );

    @Override
    public Type<PrimitiveShapesPayload> type() {
        return TYPE;
    }
}
