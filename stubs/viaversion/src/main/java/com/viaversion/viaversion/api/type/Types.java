// Working replacement of the packet library's Types: the Java edition's wire types.
package com.viaversion.viaversion.api.type;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.GlobalBlockPosition;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.minecraft.HolderSet;
import com.viaversion.viaversion.api.minecraft.Vector3d;
import com.viaversion.viaversion.api.type.types.StringType;
import com.viaversion.viaversion.api.type.types.VarIntType;
import com.viaversion.viaversion.api.type.types.VarLongType;
import com.viaversion.viaversion.api.type.types.misc.TagType;
import io.netty.buffer.ByteBuf;
import java.util.UUID;

public final class Types {

    public static final Type<Byte> BYTE = new Type<>("Byte", Byte.class) {
        @Override
        public Byte read(final ByteBuf buffer) {
            return buffer.readByte();
        }

        @Override
        public void write(final ByteBuf buffer, final Byte value) {
            buffer.writeByte(value);
        }
    };

    public static final Type<Short> UNSIGNED_BYTE = new Type<>("Unsigned Byte", Short.class) {
        @Override
        public Short read(final ByteBuf buffer) {
            return buffer.readUnsignedByte();
        }

        @Override
        public void write(final ByteBuf buffer, final Short value) {
            buffer.writeByte(value);
        }
    };

    public static final Type<Short> SHORT = new Type<>("Short", Short.class) {
        @Override
        public Short read(final ByteBuf buffer) {
            return buffer.readShort();
        }

        @Override
        public void write(final ByteBuf buffer, final Short value) {
            buffer.writeShort(value);
        }
    };

    public static final Type<Boolean> BOOLEAN = new Type<>("Boolean", Boolean.class) {
        @Override
        public Boolean read(final ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void write(final ByteBuf buffer, final Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    public static final Type<Integer> INT = new Type<>("Int", Integer.class) {
        @Override
        public Integer read(final ByteBuf buffer) {
            return buffer.readInt();
        }

        @Override
        public void write(final ByteBuf buffer, final Integer value) {
            buffer.writeInt(value);
        }
    };

    public static final Type<Float> FLOAT = new Type<>("Float", Float.class) {
        @Override
        public Float read(final ByteBuf buffer) {
            return buffer.readFloat();
        }

        @Override
        public void write(final ByteBuf buffer, final Float value) {
            buffer.writeFloat(value);
        }
    };

    public static final Type<Double> DOUBLE = new Type<>("Double", Double.class) {
        @Override
        public Double read(final ByteBuf buffer) {
            return buffer.readDouble();
        }

        @Override
        public void write(final ByteBuf buffer, final Double value) {
            buffer.writeDouble(value);
        }
    };

    public static final Type<Long> LONG = new Type<>("Long", Long.class) {
        @Override
        public Long read(final ByteBuf buffer) {
            return buffer.readLong();
        }

        @Override
        public void write(final ByteBuf buffer, final Long value) {
            buffer.writeLong(value);
        }
    };

    public static final VarIntType VAR_INT = new VarIntType();
    public static final VarLongType VAR_LONG = new VarLongType();

    /** A var-int holding the value plus one, 0 for none. */
    public static final Type<Integer> OPTIONAL_VAR_INT = new Type<>("Optional VarInt", Integer.class) {
        @Override
        public Integer read(final ByteBuf buffer) {
            final int value = VAR_INT.readPrimitive(buffer);
            return value == 0 ? null : value - 1;
        }

        @Override
        public void write(final ByteBuf buffer, final Integer value) {
            VAR_INT.writePrimitive(buffer, value == null ? 0 : value + 1);
        }
    };

    public static final Type<int[]> VAR_INT_ARRAY_PRIMITIVE = new Type<>("VarInt Array", int[].class) {
        @Override
        public int[] read(final ByteBuf buffer) {
            final int length = VAR_INT.readPrimitive(buffer);
            if (length < 0 || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("Array length " + length + " exceeds the " + buffer.readableBytes() + " readable bytes");
            }
            final int[] array = new int[length];
            for (int i = 0; i < length; i++) {
                array[i] = VAR_INT.readPrimitive(buffer);
            }
            return array;
        }

        @Override
        public void write(final ByteBuf buffer, final int[] value) {
            VAR_INT.writePrimitive(buffer, value.length);
            for (final int element : value) {
                VAR_INT.writePrimitive(buffer, element);
            }
        }
    };

    public static final StringType STRING = new StringType();

    public static final Type<UUID> UUID = new Type<>("UUID", java.util.UUID.class) {
        @Override
        public UUID read(final ByteBuf buffer) {
            return new UUID(buffer.readLong(), buffer.readLong());
        }

        @Override
        public void write(final ByteBuf buffer, final UUID value) {
            buffer.writeLong(value.getMostSignificantBits());
            buffer.writeLong(value.getLeastSignificantBits());
        }
    };

    /** All bytes left in the buffer. */
    public static final Type<byte[]> REMAINING_BYTES = new Type<>("Remaining Bytes", byte[].class) {
        @Override
        public byte[] read(final ByteBuf buffer) {
            final byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        }

        @Override
        public void write(final ByteBuf buffer, final byte[] value) {
            buffer.writeBytes(value);
        }
    };

    /** A long: x in the top 26 bits, z in the next 26, y in the low 12, each signed. */
    public static final Type<BlockPosition> BLOCK_POSITION1_14 = new Type<>("Position", BlockPosition.class) {
        @Override
        public BlockPosition read(final ByteBuf buffer) {
            final long value = buffer.readLong();
            return new BlockPosition((int) (value >> 38), (int) (value << 52 >> 52), (int) (value << 26 >> 38));
        }

        @Override
        public void write(final ByteBuf buffer, final BlockPosition value) {
            buffer.writeLong(((long) value.x() & 0x3FFFFFF) << 38 | ((long) value.z() & 0x3FFFFFF) << 12 | (long) value.y() & 0xFFF);
        }
    };

    public static final Type<GlobalBlockPosition> GLOBAL_POSITION = new Type<>("Global Position", GlobalBlockPosition.class) {
        @Override
        public GlobalBlockPosition read(final ByteBuf buffer) {
            final String dimension = STRING.read(buffer);
            final BlockPosition position = BLOCK_POSITION1_14.read(buffer);
            return new GlobalBlockPosition(dimension, position.x(), position.y(), position.z());
        }

        @Override
        public void write(final ByteBuf buffer, final GlobalBlockPosition value) {
            STRING.write(buffer, value.dimension());
            BLOCK_POSITION1_14.write(buffer, value.position());
        }
    };

    public static final Type<GlobalBlockPosition> OPTIONAL_GLOBAL_POSITION = optional(GLOBAL_POSITION);

    public static final Type<Tag> TAG = new TagType<>(Tag.class);
    /** Network NBT of any tag; null is written as an end tag. */
    public static final Type<Tag> OPTIONAL_TAG = TAG;
    public static final Type<CompoundTag> COMPOUND_TAG = new TagType<>(CompoundTag.class);

    /** A var-int holding the registry id plus one, or 0 followed by the compound tag itself. */
    public static final Type<Holder<CompoundTag>> TRUSTED_COMPOUND_TAG_HOLDER = holder(COMPOUND_TAG);

    /** A var-int holding the id count plus one followed by the ids, or 0 followed by a tag key. */
    public static final Type<HolderSet> HOLDER_SET = new Type<>("HolderSet", HolderSet.class) {
        @Override
        public HolderSet read(final ByteBuf buffer) {
            final int size = VAR_INT.readPrimitive(buffer) - 1;
            if (size == -1) {
                return HolderSet.of(STRING.read(buffer));
            }
            if (size < 0 || size > buffer.readableBytes()) {
                throw new IllegalArgumentException("HolderSet size " + size + " exceeds the " + buffer.readableBytes() + " readable bytes");
            }
            final int[] ids = new int[size];
            for (int i = 0; i < size; i++) {
                ids[i] = VAR_INT.readPrimitive(buffer);
            }
            return HolderSet.of(ids);
        }

        @Override
        public void write(final ByteBuf buffer, final HolderSet value) {
            if (value.hasTagKey()) {
                VAR_INT.writePrimitive(buffer, 0);
                STRING.write(buffer, value.tagKey());
                return;
            }
            VAR_INT.writePrimitive(buffer, value.ids().length + 1);
            for (final int id : value.ids()) {
                VAR_INT.writePrimitive(buffer, id);
            }
        }
    };

    /**
     * The packed low-precision vector: a lone 0 byte for (almost) zero, otherwise 48 bits holding a 2-bit scale
     * (4 set: more scale bits follow as a var-int) and three 15-bit components in units of the scale.
     */
    public static final Type<Vector3d> LOW_PRECISION_VECTOR = new Type<>("Low Precision Vector", Vector3d.class) {
        private static final double ABS_MIN = 3.0517578125E-5;
        private static final double ABS_MAX = 1.7179869183E10;

        @Override
        public Vector3d read(final ByteBuf buffer) {
            final int first = buffer.readUnsignedByte();
            if (first == 0) {
                return Vector3d.ZERO;
            }
            final int second = buffer.readUnsignedByte();
            final long rest = buffer.readUnsignedInt();
            final long packed = rest << 16 | (long) second << 8 | first;
            long scale = first & 3;
            if ((first & 4) == 4) {
                scale |= ((long) VAR_INT.readPrimitive(buffer) & 0xFFFFFFFFL) << 2;
            }
            return new Vector3d(unpack(packed >> 3) * scale, unpack(packed >> 18) * scale, unpack(packed >> 33) * scale);
        }

        @Override
        public void write(final ByteBuf buffer, final Vector3d value) {
            final double x = sanitize(value.x());
            final double y = sanitize(value.y());
            final double z = sanitize(value.z());
            final double max = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
            if (max < ABS_MIN) {
                buffer.writeByte(0);
                return;
            }
            final long scale = (long) Math.ceil(max);
            final boolean extended = (scale & 3) != scale;
            final long markers = extended ? scale & 3 | 4 : scale;
            final long packed = markers | pack(x / scale) << 3 | pack(y / scale) << 18 | pack(z / scale) << 33;
            buffer.writeByte((byte) packed);
            buffer.writeByte((byte) (packed >> 8));
            buffer.writeInt((int) (packed >> 16));
            if (extended) {
                VAR_INT.writePrimitive(buffer, (int) (scale >> 2));
            }
        }

        private static double sanitize(final double value) {
            return Double.isNaN(value) ? 0 : Math.clamp(value, -ABS_MAX, ABS_MAX);
        }

        private static long pack(final double value) {
            return Math.round((value * 0.5 + 0.5) * 32766.0);
        }

        private static double unpack(final long value) {
            return Math.min(value & 32767, 32766) * 2.0 / 32766.0 - 1.0;
        }
    };

    private Types() {
    }

    /** A boolean prefix, then the value when it is true. */
    public static <T> Type<T> optional(final Type<T> type) {
        return new Type<>("Optional " + type.getTypeName(), type.getOutputClass()) {
            @Override
            public T read(final ByteBuf buffer) {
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

    /** A var-int holding the registry id plus one, or 0 followed by the value itself. */
    public static <T> Type<Holder<T>> holder(final Type<T> type) {
        return new Type<>("Holder " + type.getTypeName(), Holder.class) {
            @Override
            public Holder<T> read(final ByteBuf buffer) {
                final int id = VAR_INT.readPrimitive(buffer) - 1;
                return id == -1 ? Holder.of(type.read(buffer)) : Holder.of(id);
            }

            @Override
            public void write(final ByteBuf buffer, final Holder<T> value) {
                if (value.hasId()) {
                    VAR_INT.writePrimitive(buffer, value.id() + 1);
                } else {
                    VAR_INT.writePrimitive(buffer, 0);
                    type.write(buffer, value.value());
                }
            }
        };
    }
}
