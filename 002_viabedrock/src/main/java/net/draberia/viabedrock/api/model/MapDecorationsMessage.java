/*
 * Carries a map id and its decorations, each an unsigned byte type and an ARGB int, with a codec
 * for the viabedrock:map_decorations_v1 channel.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public record MapDecorationsMessage(int mapId, List<Decoration> decorations) {

    public static final String CHANNEL = "viabedrock:map_decorations_v1";
    private static final int MAX_DECORATIONS = 65535;

    public MapDecorationsMessage {
        // Stores an immutable copy, so later edits to the caller's list do not change the message.
        decorations = List.copyOf(decorations);
    }

    public static final Type<MapDecorationsMessage> TYPE = new Type<>(MapDecorationsMessage.class) {
        @Override
        public MapDecorationsMessage read(final ByteBuf buffer) {
            final int mapId = Types.VAR_INT.readPrimitive(buffer);
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // Each decoration takes 5 bytes: an unsigned byte type and an int colour
            if (count < 0 || count > MAX_DECORATIONS || count > buffer.readableBytes() / 5) {
                throw new IllegalArgumentException("Map decorations exceed the payload boundary");
            }
            final List<Decoration> decorations = new ArrayList<>(count);
            for (int i = 0; i < count; i++) decorations.add(new Decoration(buffer.readUnsignedByte(), buffer.readInt()));
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected map decoration fields");
            }
            return new MapDecorationsMessage(mapId, decorations);
        }

        @Override
        public void write(final ByteBuf buffer, final MapDecorationsMessage message) {
            Types.VAR_INT.writePrimitive(buffer, message.mapId);
            Types.VAR_INT.writePrimitive(buffer, message.decorations.size());
            for (final Decoration decoration : message.decorations) {
                // writeByte keeps only the low 8 bits and read returns them as 0 to 255, so a type
                // outside that range does not survive a round trip.
                buffer.writeByte(decoration.type());
                buffer.writeInt(decoration.argb());
            }
        }
    };

    public record Decoration(int type, int argb) {
    }
}
