// Stand-in for the game's class net.minecraft.nbt.NbtIo: writes a compound as a named root tag; reads and writes a tag in the network form (its type, then its value, without a name).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(final CompoundTag tag, final DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    public static void writeAnyTag(final Tag tag, final DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        tag.write(output);
    }

    /**
     * A first byte of TAG_END throws here, where the game returns its end tag; the game's method
     * also takes an accounter that limits size and depth.
     */
    public static Tag readAnyTag(final DataInput input) throws IOException {
        return read(input.readByte(), input);
    }

    private static Tag read(final byte type, final DataInput input) throws IOException {
        return switch (type) {
            case Tag.TAG_BYTE -> ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY -> {
                final byte[] data = new byte[input.readInt()];
                input.readFully(data);
                yield new ByteArrayTag(data);
            }
            case Tag.TAG_STRING -> StringTag.valueOf(input.readUTF());
            case Tag.TAG_LIST -> {
                final byte elements = input.readByte();
                final ListTag list = new ListTag();
                for (int i = input.readInt(); i > 0; i--) list.add(read(elements, input));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                final CompoundTag compound = new CompoundTag();
                for (byte entry = input.readByte(); entry != Tag.TAG_END; entry = input.readByte()) compound.put(input.readUTF(), read(entry, input));
                yield compound;
            }
            case Tag.TAG_INT_ARRAY -> {
                final int[] data = new int[input.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = input.readInt();
                yield new IntArrayTag(data);
            }
            // Type 12, a long array in the game, throws here.
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
