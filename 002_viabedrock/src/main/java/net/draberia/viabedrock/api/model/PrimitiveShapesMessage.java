/*
 * Encodes and decodes a batch of primitive shape updates: a clear flag, shape ids to remove, and
 * shapes to show, each with an id, a position, colour, a render distance and a flat line array.
 * TYPE writes the fields in a fixed order, and read mirrors that order. read checks every count
 * against the bytes left and rejects trailing bytes. The constructors copy the array and list they
 * receive.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public record PrimitiveShapesMessage(boolean clear, long[] removed, List<Shape> shown) {
    public static final String CHANNEL = "viabedrock:primitive_shapes_v1";
    /**
     * 780,300 floats is exactly 130,050 six-float segments.
     */
    private static final int MAX_POINTS = 780_300;
    public static final Type<PrimitiveShapesMessage> TYPE = new Type<>(PrimitiveShapesMessage.class) {
        @Override
        public PrimitiveShapesMessage read(final ByteBuf buffer) {
            final boolean clear = buffer.readBoolean();
            // Each removed id is a fixed 8-byte long.
            final int removedCount = count(buffer, 8);
            final long[] removed = new long[removedCount];
            for (int i = 0; i < removedCount; i++) {
                removed[i] = buffer.readLong();
            }
            final int shownCount = count(buffer, 33);
            final List<Shape> shown = new ArrayList<>(shownCount);
            for (int index = 0; index < shownCount; index++) {
                final long id = buffer.readLong();
                final int attachedJavaId = Types.VAR_INT.readPrimitive(buffer);
                final double x = buffer.readDouble();
                final double y = buffer.readDouble();
                final double z = buffer.readDouble();
                final int argb = buffer.readInt();
                final float maxRenderDistance = buffer.readFloat();
                final int pointCount = Types.VAR_INT.readPrimitive(buffer);
                // The count must be whole segments, within MAX_POINTS, and backed by 4 readable
                // bytes per float; 12 floats means two segments and needs 48 bytes.
                if (pointCount < 0 || pointCount > MAX_POINTS || pointCount % 6 != 0 || pointCount > buffer.readableBytes() / Float.BYTES) {
                    throw new IllegalArgumentException("Primitive shape lines exceed the payload boundary");
                }
                final float[] lines = new float[pointCount];
                for (int line = 0; line < lines.length; line++) {
                    lines[line] = buffer.readFloat();
                }
                shown.add(new Shape(id, attachedJavaId, x, y, z, argb, maxRenderDistance, lines));
            }
            // Any leftover byte means the layout did not match, so the whole message is rejected.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected primitive shape fields");
            }
            return new PrimitiveShapesMessage(clear, removed, shown);
        }

        @Override
        public void write(final ByteBuf buffer, final PrimitiveShapesMessage message) {
            buffer.writeBoolean(message.clear);
            Types.VAR_INT.writePrimitive(buffer, message.removed.length);
            for (final long id : message.removed) {
                buffer.writeLong(id);
            }
            Types.VAR_INT.writePrimitive(buffer, message.shown.size());
            for (final Shape shape : message.shown) {
                buffer.writeLong(shape.id);
                Types.VAR_INT.writePrimitive(buffer, shape.attachedJavaId);
                buffer.writeDouble(shape.x);
                buffer.writeDouble(shape.y);
                buffer.writeDouble(shape.z);
                buffer.writeInt(shape.argb);
                buffer.writeFloat(shape.maxRenderDistance);
                Types.VAR_INT.writePrimitive(buffer, shape.lines.length);
                for (final float value : shape.lines) {
                    buffer.writeFloat(value);
                }
            }
        }
    };

    /**
     * Copies both arguments so the record shares nothing with the caller; List.copyOf also makes
     * the list unmodifiable and rejects null shapes.
     */
    public PrimitiveShapesMessage {
        removed = removed.clone();
        shown = List.copyOf(shown);
    }

    /**
     * Rejects a negative count, or one that could not fit in the remaining bytes at
     * minimumEntryBytes per entry, so anything sized from it stays bounded by the payload; 80
     * bytes at 8 per entry allows up to 10.
     */
    private static int count(final ByteBuf buffer, final int minimumEntryBytes) {
        final int count = Types.VAR_INT.readPrimitive(buffer);
        if (count < 0 || count > buffer.readableBytes() / minimumEntryBytes) {
            throw new IllegalArgumentException("Primitive shapes exceed the payload boundary");
        }
        return count;
    }

    public record Shape(long id, int attachedJavaId, double x, double y, double z, int argb,
                        float maxRenderDistance, float[] lines) {
        /**
         * The copy keeps later changes to the caller's array out of the shape.
         */
        public Shape {
            lines = lines.clone();
        }
    }
}
