package net.draberia.viabedrock.protocol.rewriter.item;

import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.DoubleTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.IntArrayTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.LongArrayTag;
import com.viaversion.nbt.tag.LongTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Reads Bedrock item stacks off the wire. A stack is a var-int runtime id (0 for an empty stack),
 * a short LE count, an unsigned var-int auxiliary value, for stacks with a network id a flag and
 * that var-int id, a var-int block runtime id, and the user data: an unsigned var-int length, then
 * a short LE marker (-1 when NBT follows, with a version byte and a little-endian NBT compound),
 * the can-place-on and can-destroy block names (int LE counts, short LE length strings) and, for a
 * shield, a long LE blocking tick. Inventories and equipment send the newer layout: a short LE id, the
 * other fields even for an empty stack, the network id after a var-int kind, and an unsigned var-int
 * block runtime id.
 */
public final class BedrockItemCodec {

    private static final int MAX_DEPTH = 512;

    private BedrockItemCodec() {
    }

    /**
     * A stack as a player's spawn sends it, with its network id.
     */
    public static BedrockItem readStack(final ByteBuf buffer, final int shieldId) {
        return read(buffer, true, false, shieldId);
    }

    /**
     * A stack as creative content and recipes send it, without a network id.
     */
    public static BedrockItem readInstance(final ByteBuf buffer, final int shieldId) {
        return read(buffer, false, false, shieldId);
    }

    /**
     * A stack in the newer layout, as inventory contents, slots and equipment send it.
     */
    public static BedrockItem readNewStack(final ByteBuf buffer, final int shieldId) {
        return read(buffer, true, true, shieldId);
    }

    private static BedrockItem read(final ByteBuf buffer, final boolean stack, final boolean newer, final int shieldId) {
        final int id = newer ? buffer.readShortLE() : BedrockTypes.VAR_INT.read(buffer);
        if (id == 0 && !newer) {
            return BedrockItem.empty();
        }
        final int count = buffer.readUnsignedShortLE();
        final int auxiliary = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
        final BedrockItem item = new BedrockItem(id, (short) auxiliary, (byte) count);
        if (stack && buffer.readBoolean()) {
            if (newer) {
                BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); // kind of id
            }
            item.setNetId(BedrockTypes.VAR_INT.read(buffer));
        }
        item.setBlockRuntimeId(newer ? BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer) : BedrockTypes.VAR_INT.read(buffer));
        final ByteBuf userData = buffer.readSlice(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer));
        if (id == 0) {
            return BedrockItem.empty();
        }
        if (userData.readShortLE() == -1) {
            userData.readByte(); // version
            final int type = userData.readUnsignedByte();
            readString(userData); // root name
            if (type != CompoundTag.ID) {
                throw new DecoderException("Item user data is not a compound");
            }
            item.setTag((CompoundTag) readPayload(userData, type, 0));
        }
        item.setCanPlace(readStrings(userData));
        item.setCanBreak(readStrings(userData));
        if (id == shieldId) {
            userData.readLongLE(); // blocking tick
        }
        return item;
    }

    private static String[] readStrings(final ByteBuf buffer) {
        final int count = buffer.readIntLE();
        if (count < 0 || count > buffer.readableBytes() / 2) {
            throw new DecoderException("Bad block name count " + count);
        }
        final String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = readString(buffer);
        }
        return strings;
    }

    private static String readString(final ByteBuf buffer) {
        final int length = buffer.readUnsignedShortLE();
        return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }

    private static Tag readPayload(final ByteBuf buffer, final int id, final int depth) {
        if (depth > MAX_DEPTH) {
            throw new DecoderException("Tag nested deeper than " + MAX_DEPTH);
        }
        return switch (id) {
            case ByteTag.ID -> new ByteTag(buffer.readByte());
            case ShortTag.ID -> new ShortTag(buffer.readShortLE());
            case IntTag.ID -> new IntTag(buffer.readIntLE());
            case LongTag.ID -> new LongTag(buffer.readLongLE());
            case FloatTag.ID -> new FloatTag(buffer.readFloatLE());
            case DoubleTag.ID -> new DoubleTag(buffer.readDoubleLE());
            case ByteArrayTag.ID -> {
                final byte[] value = new byte[length(buffer, 1)];
                buffer.readBytes(value);
                yield new ByteArrayTag(value);
            }
            case StringTag.ID -> new StringTag(readString(buffer));
            case ListTag.ID -> {
                final int elementId = buffer.readUnsignedByte();
                final int length = length(buffer, 1);
                final ListTag<Tag> list = new ListTag<>();
                for (int i = 0; i < length; i++) {
                    list.add(readPayload(buffer, elementId, depth + 1));
                }
                yield list;
            }
            case CompoundTag.ID -> {
                final CompoundTag compound = new CompoundTag();
                for (int entryId = buffer.readUnsignedByte(); entryId != 0; entryId = buffer.readUnsignedByte()) {
                    final String name = readString(buffer);
                    compound.put(name, readPayload(buffer, entryId, depth + 1));
                }
                yield compound;
            }
            case IntArrayTag.ID -> {
                final int[] value = new int[length(buffer, 4)];
                for (int i = 0; i < value.length; i++) {
                    value[i] = buffer.readIntLE();
                }
                yield new IntArrayTag(value);
            }
            case LongArrayTag.ID -> {
                final long[] value = new long[length(buffer, 8)];
                for (int i = 0; i < value.length; i++) {
                    value[i] = buffer.readLongLE();
                }
                yield new LongArrayTag(value);
            }
            default -> throw new DecoderException("Unknown tag id " + id);
        };
    }

    /**
     * An int LE length, rejected when the remaining bytes cannot hold that many elements.
     */
    private static int length(final ByteBuf buffer, final int minBytes) {
        final int length = buffer.readIntLE();
        if (length < 0 || (long) length * minBytes > buffer.readableBytes()) {
            throw new DecoderException("Bad tag length " + length);
        }
        return length;
    }

}
