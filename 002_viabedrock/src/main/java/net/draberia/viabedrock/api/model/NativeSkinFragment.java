/*
 * Carries a player's skin to the client in fragments. encode turns a SkinData into bytes with
 * BedrockTypes.SKIN, and each fragment names the player, whether it is the local player, the
 * request, the total length, its offset and its slice. TYPE writes format 1 first and reuses
 * NativeSkinChange.readData, so the data block must end the buffer. NativeSkinAssembler checks
 * offsets and lengths when it joins the pieces.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * One piece of a player's encoded skin: data holds bytes offset .. offset + data.length of the
 * totalLength bytes that encode wrote for request. localPlayer marks the client's own skin.
 */
public record NativeSkinFragment(UUID player, boolean localPlayer, UUID request, int totalLength, int offset, byte[] data) {

    public static final String CHANNEL = "viabedrock:player_skin";

    public static final Type<NativeSkinFragment> TYPE = new Type<>(NativeSkinFragment.class) {
        @Override
        public NativeSkinFragment read(final ByteBuf buffer) {
            // Any format but 1 fails before the player is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported native skin fragment");
            final UUID player = Types.UUID.read(buffer);
            final boolean local = buffer.readBoolean();
            final UUID request = Types.UUID.read(buffer);
            final int total = Types.VAR_INT.readPrimitive(buffer);
            final int offset = Types.VAR_INT.readPrimitive(buffer);
            // readData also guarantees that no bytes follow the data, so no separate trailing
            // check is needed here.
            final byte[] data = NativeSkinChange.readData(buffer);
            return new NativeSkinFragment(player, local, request, total, offset, data);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeSkinFragment value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.UUID.write(buffer, value.player);
            buffer.writeBoolean(value.localPlayer);
            Types.UUID.write(buffer, value.request);
            Types.VAR_INT.writePrimitive(buffer, value.totalLength);
            Types.VAR_INT.writePrimitive(buffer, value.offset);
            Types.VAR_INT.writePrimitive(buffer, value.data.length);
            buffer.writeBytes(value.data);
        }
    };

    /**
     * The skin as BedrockTypes.SKIN writes it; NativeSkinAssembler reads it back the same way.
     */
    public static byte[] encode(final SkinData skin) {
        // The buffer grows as needed. The bytes are copied out before the finally block releases
        // the buffer, which also happens if the skin codec throws.
        final ByteBuf buffer = Unpooled.buffer();
        try {
            BedrockTypes.SKIN.write(buffer, skin);
            final byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }
}
