/*
 * Decodes a list of primitive shape updates from a buffer into immutable records. readList reads
 * an unsigned var-int count and then that many shapes. Each shape is a network id, a run of
 * optional fields each behind a boolean presence flag, and an extra payload chosen by an unsigned
 * var-int variant. A shape with no type counts as a removal, visibleIn filters by dimension with
 * one wildcard value, and text exposes the payload only when it is the text variant.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ScriptModuleMinecraft_ScriptPrimitiveShapeType;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record PrimitiveShape(
    long networkId,
    ScriptModuleMinecraft_ScriptPrimitiveShapeType type,
    Position3f location,
    Float scale,
    Position3f rotation,
    Float timeLeft,
    Float maxRenderDistance,
    Integer color,
    Integer dimension,
    Long attachedEntity,
    Data data
) {

    public static final int ANY_DIMENSION = 3;

    public static List<PrimitiveShape> readList(final ByteBuf buffer) {
        final int count = BedrockTypes.UNSIGNED_VAR_INT.read(buffer);
        // The initial capacity is capped by the readable bytes, because each shape takes at least
        // one byte; this keeps a huge declared count from forcing a large allocation up front.
        final List<PrimitiveShape> shapes = new ArrayList<>(Math.min(count, buffer.readableBytes()));
        for (int i = 0; i < count; i++) {
            shapes.add(read(buffer));
        }
        return shapes;
    }

    /**
     * Fields are read strictly in wire order. Every field between the network id and the extra
     * payload may be absent, and an absent field stays null.
     */
    private static PrimitiveShape read(final ByteBuf buffer) {
        final long networkId = BedrockTypes.UNSIGNED_VAR_LONG.read(buffer);
        // An absent type byte leaves type null, which removal() reports as a removal.
        final Short rawType = optional(buffer, Types.UNSIGNED_BYTE);
        final Position3f location = optional(buffer, BedrockTypes.POSITION_3F);
        final Float scale = optional(buffer, BedrockTypes.FLOAT_LE);
        final Position3f rotation = optional(buffer, BedrockTypes.POSITION_3F);
        final Float timeLeft = optional(buffer, BedrockTypes.FLOAT_LE);
        final Float maxRenderDistance = optional(buffer, BedrockTypes.FLOAT_LE);
        final Integer color = optional(buffer, BedrockTypes.INT_LE);
        final Integer dimension = optional(buffer, BedrockTypes.VAR_INT);
        final Long attachedEntity = optional(buffer, BedrockTypes.VAR_LONG);
        final Data data = readExtraData(buffer);
        return new PrimitiveShape(
            networkId,
            rawType == null ? null : ScriptModuleMinecraft_ScriptPrimitiveShapeType.getByValue(rawType.shortValue()),
            location,
            scale,
            rotation,
            timeLeft,
            maxRenderDistance,
            color,
            dimension,
            attachedEntity,
            data
        );
    }

    private static Data readExtraData(final ByteBuf buffer) {
        // Variant 0 means there is no extra payload, and 1 to 9 each pick one record layout. Any
        // other value throws, since the layout of the remaining bytes would be unknown.
        final int variant = BedrockTypes.UNSIGNED_VAR_INT.read(buffer);
        return switch (variant) {
            case 0 -> null;
            case 1 -> new Arrow(
                optional(buffer, BedrockTypes.POSITION_3F),
                optional(buffer, BedrockTypes.FLOAT_LE),
                optional(buffer, BedrockTypes.FLOAT_LE),
                optional(buffer, Types.UNSIGNED_BYTE)
            );
            // Only the background colour has a presence flag here; the string, the line gap and
            // all four booleans are always present.
            case 2 -> new Text(
                BedrockTypes.STRING.read(buffer),
                buffer.readBoolean(),
                optional(buffer, BedrockTypes.INT_LE),
                BedrockTypes.FLOAT_LE.readPrimitive(buffer),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean()
            );
            case 3 -> new Box(BedrockTypes.POSITION_3F.read(buffer));
            case 4 -> new Line(BedrockTypes.POSITION_3F.read(buffer));
            // Segment counts are single unsigned bytes, so they range from 0 to 255.
            case 5 -> new Segments(buffer.readUnsignedByte());
            case 6 -> {
                final float radiusX = BedrockTypes.FLOAT_LE.readPrimitive(buffer);
                final float radiusZ = BedrockTypes.FLOAT_LE.readPrimitive(buffer);
                // Two further floats are read and discarded
                BedrockTypes.FLOAT_LE.readPrimitive(buffer);
                BedrockTypes.FLOAT_LE.readPrimitive(buffer);
                final float height = BedrockTypes.FLOAT_LE.readPrimitive(buffer);
                yield new Cylinder(radiusX, radiusZ, height, buffer.readUnsignedByte());
            }
            // Only the depth is optional; width and height are always present.
            case 7 -> new Pyramid(
                BedrockTypes.FLOAT_LE.readPrimitive(buffer),
                optional(buffer, BedrockTypes.FLOAT_LE),
                BedrockTypes.FLOAT_LE.readPrimitive(buffer)
            );
            case 8 -> new Ellipsoid(
                BedrockTypes.POSITION_3F.read(buffer),
                buffer.readUnsignedByte()
            );
            case 9 -> new Cone(
                BedrockTypes.FLOAT_LE.readPrimitive(buffer),
                BedrockTypes.FLOAT_LE.readPrimitive(buffer),
                BedrockTypes.FLOAT_LE.readPrimitive(buffer),
                buffer.readUnsignedByte()
            );
            default -> throw new IllegalArgumentException("Unknown primitive shape payload: " + variant);
        };
    }

    /**
     * A false presence flag yields null and reads nothing more; a true flag reads one value of the
     * given type.
     */
    private static <T> T optional(final ByteBuf buffer, final Type<T> type) {
        return buffer.readBoolean() ? type.read(buffer) : null;
    }

    public boolean removal() {
        return this.type == null;
    }

    /**
     * A null dimension or ANY_DIMENSION makes the shape visible in every dimension; otherwise the
     * stored value must equal the argument. The comparisons unbox the Integer, so values are
     * compared rather than references. For example, a shape stored with dimension 3 is visible in
     * dimensions 0, 1 and 2 alike.
     */
    public boolean visibleIn(final int dimension) {
        return this.dimension == null || this.dimension == ANY_DIMENSION || this.dimension == dimension;
    }

    /**
     * Returns null for every other payload and when there is no payload.
     */
    public Text text() {
        return this.data instanceof Text text ? text : null;
    }

    /**
     * The sealed permits list names exactly the nine records that readExtraData can build, one for
     * each variant from 1 to 9.
     */
    public sealed interface Data permits Text, Arrow, Box, Line, Segments, Cylinder, Pyramid, Ellipsoid, Cone {
    }

    public record Text(String text, boolean useRotation, Integer backgroundColor, float lineGapHeight,
                       boolean depthTest, boolean showBackface, boolean showTextBackface) implements Data {
    }

    public record Arrow(Position3f end, Float headLength, Float headRadius, Short headSegments) implements Data {
    }

    public record Box(Position3f bound) implements Data {
    }

    public record Line(Position3f end) implements Data {
    }

    public record Segments(int segments) implements Data {
    }

    public record Cylinder(float radiusX, float radiusZ, float height, int segments) implements Data {
    }

    public record Pyramid(float width, Float depth, float height) implements Data {
    }

    public record Ellipsoid(Position3f radii, int segments) implements Data {
    }

    public record Cone(float radiusX, float radiusZ, float height, int segments) implements Data {
    }

}
