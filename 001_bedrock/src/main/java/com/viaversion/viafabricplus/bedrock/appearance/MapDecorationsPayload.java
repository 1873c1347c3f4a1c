/*
 * Wraps one map-decorations message as a custom payload under the fixed identifier
 * viabedrock:map_decorations_v1, with all encoding and decoding delegated to
 * MapDecorationsMessage.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.MapDecorationsMessage;

/** Custom payload carrying ViaBedrock's map-decorations message. */
public record MapDecorationsPayload(MapDecorationsMessage message) implements CustomPacketPayload {
    public static final Type<MapDecorationsPayload> TYPE = new Type<>(Identifier.parse("viabedrock:map_decorations_v1"));
    /**
     * The codec reads through the private constructor and writes through write(), so the byte
     * layout is exactly the message type's own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MapDecorationsPayload> CODEC = CustomPacketPayload.codec(MapDecorationsPayload::write, MapDecorationsPayload::new);

    private MapDecorationsPayload(final RegistryFriendlyByteBuf input) {
        this(MapDecorationsMessage.TYPE.read(input));
    }

    private void write(final RegistryFriendlyByteBuf output) {
        MapDecorationsMessage.TYPE.write(output, this.message);
    }

    @Override
    public Type<MapDecorationsPayload> type() {
        return TYPE;
    }
}
