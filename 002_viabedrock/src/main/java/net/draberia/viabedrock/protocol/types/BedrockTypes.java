/*
 * Encodes and decodes the Bedrock wire forms as ViaVersion Type instances over Netty buffers.
 * Fixed-width numbers go straight to the buffer's little-endian methods, and var-ints go through
 * UnsignedVarIntType and the var-long helpers, with zigzag on top for signed values. Composite
 * types such as strings, block positions, skins, data store actions and block properties are built
 * from these scalars, and each one reads and writes its fields in the same wire order. Decoders
 * that read a length or count check it against the readable bytes before allocating and throw
 * DecoderException if it is larger. Static fields initialise from top to bottom, so a type handed
 * to optional must be declared above the field that wraps it.
 */
package net.draberia.viabedrock.protocol.types;

import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.DataStoreAction;
import net.draberia.viabedrock.protocol.model.PassengerOfBlocks;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.model.DataStoreActionType;

/**
 * The wire forms of the Bedrock protocol: little-endian numbers, zigzag var-ints for signed
 * values and var-int length prefixes.
 */
public final class BedrockTypes {

    /**
     * Shared unsigned var-int codec; the other types call its readPrimitive and writePrimitive to
     * avoid boxing an Integer for every length or prefix.
     */
    public static final UnsignedVarIntType UNSIGNED_VAR_INT = new UnsignedVarIntType();

    /**
     * Holds the raw 64-bit pattern with no zigzag step, so values above Long.MAX_VALUE come back
     * negative.
     */
    public static final Type<Long> UNSIGNED_VAR_LONG = new Type<>("Unsigned VarLong", Long.class) {
        @Override
        public Long read(final ByteBuf buffer) {
            return readUnsignedVarLong(buffer);
        }

        @Override
        public void write(final ByteBuf buffer, final Long value) {
            writeUnsignedVarLong(buffer, value);
        }
    };

    public static final Type<Integer> VAR_INT = new Type<>("VarInt", Integer.class) {
        @Override
        public Integer read(final ByteBuf buffer) {
            // The unsigned form can decode to a negative int when the fifth byte sets bit 31;
            // zigzag decoding below still maps it to a valid signed value.
            final int raw = UNSIGNED_VAR_INT.readPrimitive(buffer);
            // Zigzag decoding: the low bit is the sign and the rest is the magnitude. For raw 3, 3
            // >>> 1 is 1 and -(3 & 1) is -1, and 1 ^ -1 gives -2; raw 2 gives 1.
            return (raw >>> 1) ^ -(raw & 1);
        }

        @Override
        public void write(final ByteBuf buffer, final Integer value) {
            // Zigzag encoding, so small negatives stay short: -1 becomes (-2) ^ (-1) = 1 and 1
            // becomes 2, each a single byte, while a plain negative int would always take five
            // bytes.
            UNSIGNED_VAR_INT.writePrimitive(buffer, (value << 1) ^ (value >> 31));
        }
    };

    public static final Type<Long> VAR_LONG = new Type<>("VarLong", Long.class) {
        @Override
        public Long read(final ByteBuf buffer) {
            final long raw = readUnsignedVarLong(buffer);
            // The same zigzag mapping as VAR_INT, widened to 64 bits.
            return (raw >>> 1) ^ -(raw & 1);
        }

        @Override
        public void write(final ByteBuf buffer, final Long value) {
            // The arithmetic shift by 63 yields all ones for negatives and zero otherwise, which
            // flips the magnitude bits only for negative values.
            writeUnsignedVarLong(buffer, (value << 1) ^ (value >> 63));
        }
    };

    public static final Type<Long> UNSIGNED_INT_LE = new Type<>("Unsigned Int LE", Long.class) {
        @Override
        public Long read(final ByteBuf buffer) {
            // Returns the 32 bits as a long in the range 0 to 4294967295, so no value reads as
            // negative.
            return buffer.readUnsignedIntLE();
        }

        @Override
        public void write(final ByteBuf buffer, final Long value) {
            // Only the low 32 bits of the long are written, so every value read back by this type
            // is written out unchanged.
            buffer.writeIntLE(value.intValue());
        }
    };

    public static final Type<Integer> INT_LE = new Type<>("Int LE", Integer.class) {
        @Override
        public Integer read(final ByteBuf buffer) {
            return buffer.readIntLE();
        }

        @Override
        public void write(final ByteBuf buffer, final Integer value) {
            buffer.writeIntLE(value);
        }
    };

    public static final Type<Long> LONG_LE = new Type<>("Long LE", Long.class) {
        @Override
        public Long read(final ByteBuf buffer) {
            return buffer.readLongLE();
        }

        @Override
        public void write(final ByteBuf buffer, final Long value) {
            buffer.writeLongLE(value);
        }
    };

    /**
     * A dedicated class that adds readPrimitive, so callers can read a float without boxing.
     */
    public static final FloatLEType FLOAT_LE = new FloatLEType();

    public static final Type<Short> SHORT_LE = new Type<>("Short LE", Short.class) {
        @Override
        public Short read(final ByteBuf buffer) {
            return buffer.readShortLE();
        }

        @Override
        public void write(final ByteBuf buffer, final Short value) {
            buffer.writeShortLE(value);
        }
    };

    public static final Type<String> STRING = new Type<>("String", String.class) {
        @Override
        public String read(final ByteBuf buffer) {
            // The length counts UTF-8 bytes, not characters.
            final int length = UNSIGNED_VAR_INT.readPrimitive(buffer);
            // A five-byte prefix can decode to a negative int, so both bounds are checked before
            // anything is sliced; the message prints the length unsigned to show the prefix's real
            // value.
            if (length < 0 || length > buffer.readableBytes()) {
                throw new DecoderException("String length " + Integer.toUnsignedString(length) + " exceeds the remaining " + buffer.readableBytes() + " bytes");
            }
            // Decodes in place without moving the reader index, so the skip below is what consumes
            // the string bytes.
            final String value = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
            buffer.skipBytes(length);
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final String value) {
            // Encodes first so the prefix holds the byte count: a two-byte character such as "é"
            // counts as 2 even though the string length is 1.
            final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            UNSIGNED_VAR_INT.writePrimitive(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    public static final Type<java.util.UUID> UUID = new Type<>("UUID", java.util.UUID.class) {
        @Override
        public java.util.UUID read(final ByteBuf buffer) {
            // The most significant half comes first, and each half is little-endian; Java
            // evaluates constructor arguments from left to right, which fixes the read order.
            return new java.util.UUID(buffer.readLongLE(), buffer.readLongLE());
        }

        @Override
        public void write(final ByteBuf buffer, final java.util.UUID value) {
            buffer.writeLongLE(value.getMostSignificantBits());
            buffer.writeLongLE(value.getLeastSignificantBits());
        }
    };

    /**
     * A block position as var-int x, y and z.
     */
    public static final Type<BlockPosition> BLOCK_POSITION = new Type<>("BlockPosition", BlockPosition.class) {
        @Override
        public BlockPosition read(final ByteBuf buffer) {
            // Arguments are evaluated from left to right, so x, y and z are read in wire order.
            return new BlockPosition(VAR_INT.read(buffer), VAR_INT.read(buffer), VAR_INT.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final BlockPosition value) {
            VAR_INT.write(buffer, value.x());
            VAR_INT.write(buffer, value.y());
            VAR_INT.write(buffer, value.z());
        }
    };

    public static final Type<Position3f> POSITION_3F = new Type<>("Position3f", Position3f.class) {
        @Override
        public Position3f read(final ByteBuf buffer) {
            return new Position3f(buffer.readFloatLE(), buffer.readFloatLE(), buffer.readFloatLE());
        }

        @Override
        public void write(final ByteBuf buffer, final Position3f value) {
            buffer.writeFloatLE(value.x());
            buffer.writeFloatLE(value.y());
            buffer.writeFloatLE(value.z());
        }
    };

    /**
     * Needs POSITION_3F to be initialised already; declared above it, so optional gets a non-null
     * type whose name and class it can copy.
     */
    public static final Type<Position3f> OPTIONAL_POSITION_3F = optional(POSITION_3F);

    /**
     * A tag in the network form: type id, root name, then the payload with var-int lengths and
     * var-int ints and longs. An end tag reads as null.
     */
    public static final Type<Tag> NETWORK_TAG = new Type<>("Network Tag", Tag.class) {
        @Override
        public Tag read(final ByteBuf buffer) {
            return NetworkTagCodec.read(buffer);
        }

        @Override
        public void write(final ByteBuf buffer, final Tag value) {
            NetworkTagCodec.write(buffer, value);
        }
    };

    /**
     * A serialized skin: ids and resource patch, the skin image, its animated surfaces, the cape
     * image, geometry and animation data, cape and full ids, arm size, skin colour, persona pieces
     * and their tints, then the premium, persona, cape on classic, primary user and override
     * appearance flags. Images are width and height as int LE followed by RGBA bytes; list counts
     * are int LE. The profile hash is not on the wire.
     */
    public static final Type<SkinData> SKIN = new Type<>("Skin", SkinData.class) {
        @Override
        public SkinData read(final ByteBuf buffer) {
            // Every read below consumes the buffer in sequence, so the order of these statements
            // is the wire order and must match write exactly.
            final String skinId = STRING.read(buffer);
            // The id is read second on the wire but passed near the end of the SkinData
            // constructor; the constructor's order differs from the wire order.
            final String playFabId = STRING.read(buffer);
            final String skinResourcePatch = STRING.read(buffer);
            final BufferedImage skinData = readImage(buffer);
            final List<SkinData.AnimationData> animations = new ArrayList<>();
            // The count is bounded by readCount before the loop, so a corrupt count fails at once
            // instead of reading until the buffer runs out.
            for (int i = readCount(buffer); i > 0; i--) {
                // Left-to-right argument evaluation reads the image, type, frame count and
                // expression in wire order.
                animations.add(new SkinData.AnimationData(readImage(buffer), buffer.readIntLE(), buffer.readFloatLE(), buffer.readIntLE()));
            }
            final BufferedImage capeData = readImage(buffer);
            final String geometryData = STRING.read(buffer);
            final String geometryDataEngineVersion = STRING.read(buffer);
            final String animationData = STRING.read(buffer);
            final String capeId = STRING.read(buffer);
            final String fullSkinId = STRING.read(buffer);
            final String armSize = STRING.read(buffer);
            final String skinColor = STRING.read(buffer);
            final List<SkinData.PersonaPieceData> personaPieces = new ArrayList<>();
            for (int i = readCount(buffer); i > 0; i--) {
                // Reads piece id, piece type, pack id, the default flag and product id, in wire
                // order through left-to-right argument evaluation.
                personaPieces.add(new SkinData.PersonaPieceData(STRING.read(buffer), STRING.read(buffer), STRING.read(buffer), buffer.readBoolean(), STRING.read(buffer)));
            }
            final List<SkinData.PersonaPieceTintData> tintColors = new ArrayList<>();
            for (int i = readCount(buffer); i > 0; i--) {
                final String pieceType = STRING.read(buffer);
                final List<String> colors = new ArrayList<>();
                for (int j = readCount(buffer); j > 0; j--) {
                    colors.add(STRING.read(buffer));
                }
                tintColors.add(new SkinData.PersonaPieceTintData(pieceType, colors));
            }
            final boolean premium = buffer.readBoolean();
            final boolean persona = buffer.readBoolean();
            final boolean capeOnClassic = buffer.readBoolean();
            final boolean primaryUser = buffer.readBoolean();
            final boolean overridingPlayerAppearance = buffer.readBoolean();
            // The final empty string fills the profile hash, since the wire carries no value for
            // it.
            return new SkinData(skinId, skinResourcePatch, skinData, animations, capeData, geometryData, geometryDataEngineVersion,
                animationData, premium, persona, capeOnClassic, primaryUser, capeId, fullSkinId, armSize, skinColor, personaPieces,
                tintColors, overridingPlayerAppearance, playFabId, "");
        }

        @Override
        public void write(final ByteBuf buffer, final SkinData value) {
            STRING.write(buffer, value.skinId());
            STRING.write(buffer, value.playFabId());
            STRING.write(buffer, value.skinResourcePatch());
            writeImage(buffer, value.skinData());
            // Counts are written as int LE to match readCount on the reading side, unlike strings,
            // which use var-int prefixes.
            buffer.writeIntLE(value.animations().size());
            for (final SkinData.AnimationData animation : value.animations()) {
                writeImage(buffer, animation.image());
                buffer.writeIntLE(animation.type());
                buffer.writeFloatLE(animation.frames());
                buffer.writeIntLE(animation.expression());
            }
            writeImage(buffer, value.capeData());
            STRING.write(buffer, value.geometryData());
            STRING.write(buffer, value.geometryDataEngineVersion());
            STRING.write(buffer, value.animationData());
            STRING.write(buffer, value.capeId());
            STRING.write(buffer, value.fullSkinId());
            STRING.write(buffer, value.armSize());
            STRING.write(buffer, value.skinColor());
            buffer.writeIntLE(value.personaPieces().size());
            for (final SkinData.PersonaPieceData piece : value.personaPieces()) {
                STRING.write(buffer, piece.pieceId());
                STRING.write(buffer, piece.pieceType());
                STRING.write(buffer, piece.packId());
                buffer.writeBoolean(piece.defaultPiece());
                STRING.write(buffer, piece.productId());
            }
            buffer.writeIntLE(value.tintColors().size());
            for (final SkinData.PersonaPieceTintData tint : value.tintColors()) {
                STRING.write(buffer, tint.pieceType());
                buffer.writeIntLE(tint.colors().size());
                for (final String color : tint.colors()) {
                    STRING.write(buffer, color);
                }
            }
            buffer.writeBoolean(value.premium());
            buffer.writeBoolean(value.persona());
            buffer.writeBoolean(value.capeOnClassic());
            buffer.writeBoolean(value.primaryUser());
            buffer.writeBoolean(value.overridingPlayerAppearance());
        }
    };

    /**
     * The seat of a passenger of a block: the block, the offset from the block's corner and the
     * seat yaw.
     */
    public static final Type<PassengerOfBlocks> OPTIONAL_PASSENGER_OF_BLOCKS = optional(new Type<>("PassengerOfBlocks", PassengerOfBlocks.class) {
        @Override
        public PassengerOfBlocks read(final ByteBuf buffer) {
            return new PassengerOfBlocks(BLOCK_POSITION.read(buffer), POSITION_3F.read(buffer), buffer.readFloatLE());
        }

        @Override
        public void write(final ByteBuf buffer, final PassengerOfBlocks value) {
            BLOCK_POSITION.write(buffer, value.position());
            POSITION_3F.write(buffer, value.offset());
            buffer.writeFloatLE(value.rotation());
        }
    });

    public static final Type<DataStoreAction.Update> DATA_STORE_UPDATE = new DataStoreActionType.UpdateType();

    public static final Type<DataStoreAction[]> DATA_STORE_ACTION_ARRAY = new Type<>("DataStoreAction Array", DataStoreAction[].class) {
        // One element codec per array type, reused for every action.
        private final DataStoreActionType element = new DataStoreActionType();

        @Override
        public DataStoreAction[] read(final ByteBuf buffer) {
            final int length = UNSIGNED_VAR_INT.readPrimitive(buffer);
            // Every action takes at least one byte, which bounds the array by the bytes left.
            if (length < 0 || length > buffer.readableBytes()) {
                throw new DecoderException("Array length " + Integer.toUnsignedString(length) + " exceeds the remaining " + buffer.readableBytes() + " bytes");
            }
            final DataStoreAction[] actions = new DataStoreAction[length];
            for (int i = 0; i < length; i++) {
                actions[i] = this.element.read(buffer);
            }
            return actions;
        }

        @Override
        public void write(final ByteBuf buffer, final DataStoreAction[] value) {
            UNSIGNED_VAR_INT.writePrimitive(buffer, value.length);
            for (final DataStoreAction action : value) {
                this.element.write(buffer, action);
            }
        }
    };

    /**
     * A block definition of the start game packet: its name, then its properties as a network tag.
     */
    public static final Type<BlockProperties> BLOCK_PROPERTIES = new Type<>("BlockProperties", BlockProperties.class) {
        @Override
        public BlockProperties read(final ByteBuf buffer) {
            final String name = STRING.read(buffer);
            final Tag properties = NETWORK_TAG.read(buffer);
            // Any other tag, including the null an end tag reads as, fails the pattern match and
            // is rejected with the block name.
            if (!(properties instanceof final com.viaversion.nbt.tag.CompoundTag compound)) {
                throw new DecoderException("Block properties of " + name + " are not a compound tag");
            }
            return new BlockProperties(name, compound);
        }

        @Override
        public void write(final ByteBuf buffer, final BlockProperties value) {
            STRING.write(buffer, value.name());
            NETWORK_TAG.write(buffer, value.properties());
        }
    };

    private BedrockTypes() {
    }

    /**
     * A boolean presence flag followed by the value; null when absent.
     */
    private static <T> Type<T> optional(final Type<T> type) {
        // Copies the inner type's name and output class, so a wrapped POSITION_3F reports
        // "Optional Position3f".
        return new Type<>("Optional " + type.getTypeName(), type.getOutputClass()) {
            @Override
            public T read(final ByteBuf buffer) {
                // The flag is read first and the value only when it is true, so an absent value
                // takes one byte.
                return buffer.readBoolean() ? type.read(buffer) : null;
            }

            @Override
            public void write(final ByteBuf buffer, final T value) {
                buffer.writeBoolean(value != null);
                if (value != null) {
                    type.write(buffer, value);
                }
            }
        };
    }

    /**
     * A list count as int LE. Every element takes at least one byte, which bounds the count by the
     * bytes left.
     */
    private static int readCount(final ByteBuf buffer) {
        // The high bit of a corrupt count makes the int negative, which the lower bound catches
        // before any list is filled.
        final int count = buffer.readIntLE();
        if (count < 0 || count > buffer.readableBytes()) {
            throw new DecoderException("List count " + Integer.toUnsignedString(count) + " exceeds the remaining " + buffer.readableBytes() + " bytes");
        }
        return count;
    }

    /**
     * An image as width and height (int LE) and RGBA bytes with a var-int length; an empty image
     * reads as null.
     */
    private static BufferedImage readImage(final ByteBuf buffer) {
        final int width = buffer.readIntLE();
        final int height = buffer.readIntLE();
        // The byte length comes after the dimensions and is checked against both the buffer and
        // the dimensions before any pixel is read.
        final int length = UNSIGNED_VAR_INT.readPrimitive(buffer);
        if (length < 0 || length > buffer.readableBytes()) {
            throw new DecoderException("Image length " + Integer.toUnsignedString(length) + " exceeds the remaining " + buffer.readableBytes() + " bytes");
        }
        // Multiplied in long so large dimensions cannot overflow and pass by wrapping: 65536 by
        // 16384 pixels would wrap to 0 in int arithmetic.
        if (width < 0 || height < 0 || (long) width * height * 4 != length) {
            throw new DecoderException("Image of " + width + "x" + height + " pixels has " + length + " bytes");
        }
        // Reached only when width or height is 0, since the check above ties the length to the
        // dimensions; writeImage writes a null image as 0, 0, 0, so it reads back as null.
        if (length == 0) {
            return null;
        }
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Read big-endian so the pixel's four bytes R, G, B, A land in that order in the
                // int.
                final int rgba = buffer.readInt();
                // Rotates RGBA into ARGB: bytes 11 22 33 44 read as 0x11223344, and the rotation
                // gives 0x44112233, with alpha 0x44 on top.
                row[x] = rgba >>> 8 | rgba << 24;
            }
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        return image;
    }

    private static void writeImage(final ByteBuf buffer, final BufferedImage image) {
        if (image == null) {
            buffer.writeIntLE(0);
            buffer.writeIntLE(0);
            UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
            return;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        buffer.writeIntLE(width);
        buffer.writeIntLE(height);
        // Computed in int; for images whose pixel count fits, this is the same length readImage
        // checks the dimensions against.
        UNSIGNED_VAR_INT.writePrimitive(buffer, width * height * 4);
        final int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            for (final int argb : row) {
                // The inverse rotation of readImage, turning ARGB 0x44112233 back into the bytes
                // 11 22 33 44.
                buffer.writeInt(argb << 8 | argb >>> 24);
            }
        }
    }

    /**
     * Package-private so other codecs in the package can share the var-long form.
     */
    static long readUnsignedVarLong(final ByteBuf buffer) {
        long value = 0;
        // Reads at most ten bytes; the tenth group starts at bit 63, so only its lowest bit lands
        // in the long and any higher bits are dropped by the shift.
        for (int shift = 0; shift < 70; shift += 7) {
            final byte in = buffer.readByte();
            value |= (long) (in & 0x7F) << shift;
            if ((in & 0x80) == 0) {
                return value;
            }
        }
        // Reached only when all ten bytes set the continuation bit.
        throw new DecoderException("VarLong too big");
    }

    static void writeUnsignedVarLong(final ByteBuf buffer, long value) {
        // Loops while bits above the low seven remain; the unsigned shift lets a negative value
        // finish after ten bytes instead of looping forever.
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
    }

    /**
     * An unsigned var-int: 7-bit groups, low group first.
     */
    public static final class UnsignedVarIntType extends Type<Integer> {

        UnsignedVarIntType() {
            super("Unsigned VarInt", Integer.class);
        }

        public int readPrimitive(final ByteBuf buffer) {
            int value = 0;
            // At most five bytes; the fifth group starts at bit 28, so only its low four bits fit
            // in the int, and the result can come out negative.
            for (int shift = 0; shift < 35; shift += 7) {
                final byte in = buffer.readByte();
                // Each byte supplies its low seven bits at the next position, low group first:
                // 0xAC 0x02 gives 0x2C | (2 << 7) = 300.
                value |= (in & 0x7F) << shift;
                if ((in & 0x80) == 0) {
                    // A clear high bit marks the last byte.
                    return value;
                }
            }
            // Thrown when five bytes in a row carry the continuation bit.
            throw new DecoderException("VarInt too big");
        }

        public void writePrimitive(final ByteBuf buffer, int value) {
            // Writes low groups with the continuation bit set; 300 becomes 0xAC then 0x02.
            while ((value & ~0x7F) != 0) {
                buffer.writeByte((value & 0x7F) | 0x80);
                // The unsigned shift treats a negative int as 32 unsigned bits, so it always ends
                // after five bytes.
                value >>>= 7;
            }
            buffer.writeByte(value);
        }

        @Override
        public Integer read(final ByteBuf buffer) {
            return this.readPrimitive(buffer);
        }

        @Override
        public void write(final ByteBuf buffer, final Integer value) {
            this.writePrimitive(buffer, value);
        }
    }

    public static final class FloatLEType extends Type<Float> {

        FloatLEType() {
            super("Float LE", Float.class);
        }

        /**
         * An unboxed read for callers that need a plain float.
         */
        public float readPrimitive(final ByteBuf buffer) {
            return buffer.readFloatLE();
        }

        @Override
        public Float read(final ByteBuf buffer) {
            return buffer.readFloatLE();
        }

        @Override
        public void write(final ByteBuf buffer, final Float value) {
            buffer.writeFloatLE(value);
        }
    }

}
