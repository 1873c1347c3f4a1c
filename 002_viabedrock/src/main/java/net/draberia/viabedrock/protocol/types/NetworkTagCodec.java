/*
 * Reads and writes NBT tags in the form listed in the class comment: a root is one id byte, a name
 * string and a payload, and id 0 stands for no tag at all. read discards the root name and write
 * always sends an empty one, so a round trip drops it. readPayload and writePayload recurse
 * through lists and compounds in matching layouts. Reading counts nesting depth and checks element
 * counts against the bytes still in the buffer, so bad input ends in a DecoderException instead of
 * deep recursion or an oversized array.
 */
package net.draberia.viabedrock.protocol.types;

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

import java.util.Map;

/**
 * The Bedrock network form of NBT: little-endian shorts, floats and doubles, zigzag var-int ints
 * and longs, and var-int lengths and string prefixes.
 */
final class NetworkTagCodec {

    /**
     * Deepest nesting level readPayload accepts: the root payload is depth 0 and each list element
     * or compound entry adds one, so a payload at depth 513 throws.
     */
    private static final int MAX_DEPTH = 512;

    private NetworkTagCodec() {
    }

    static Tag read(final ByteBuf buffer) {
        // An id byte of 0 returns null and reads nothing more, which matches write(buffer, null)
        // writing only that byte.
        final int id = buffer.readUnsignedByte();
        if (id == 0) {
            return null;
        }
        // Read only to move past it; the name is not kept.
        BedrockTypes.STRING.read(buffer); // root name
        return readPayload(buffer, id, 0);
    }

    static void write(final ByteBuf buffer, final Tag tag) {
        if (tag == null) {
            buffer.writeByte(0);
            return;
        }
        buffer.writeByte(tag.getTagId());
        // Every root goes out with an empty name, whatever name it had when it was read.
        BedrockTypes.STRING.write(buffer, "");
        writePayload(buffer, tag);
    }

    /**
     * The id has already been consumed by the caller, so list elements, which share one id, and
     * compound entries, which each carry their own, can use the same method.
     */
    private static Tag readPayload(final ByteBuf buffer, final int id, final int depth) {
        if (depth > MAX_DEPTH) {
            throw new DecoderException("Tag nested deeper than " + MAX_DEPTH);
        }
        return switch (id) {
            case ByteTag.ID -> new ByteTag(buffer.readByte());
            case ShortTag.ID -> new ShortTag(buffer.readShortLE());
            case IntTag.ID -> new IntTag(BedrockTypes.VAR_INT.read(buffer));
            case LongTag.ID -> new LongTag(BedrockTypes.VAR_LONG.read(buffer));
            case FloatTag.ID -> new FloatTag(buffer.readFloatLE());
            case DoubleTag.ID -> new DoubleTag(buffer.readDoubleLE());
            case ByteArrayTag.ID -> {
                // length(buffer, 1) ensures at least that many bytes remain, so readBytes cannot
                // run short and a large count cannot allocate past the buffer.
                final byte[] value = new byte[length(buffer, 1)];
                buffer.readBytes(value);
                yield new ByteArrayTag(value);
            }
            case StringTag.ID -> new StringTag(BedrockTypes.STRING.read(buffer));
            case ListTag.ID -> {
                // Every element shares this one id. An empty list from writePayload carries id 0,
                // which reads back fine with length 0; a nonzero length with id 0 reaches the
                // default branch and throws.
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
                // Entries run until an id byte of 0, which writePayload emits after the last
                // entry; each entry is id, then name, then payload.
                for (int entryId = buffer.readUnsignedByte(); entryId != 0; entryId = buffer.readUnsignedByte()) {
                    final String name = BedrockTypes.STRING.read(buffer);
                    compound.put(name, readPayload(buffer, entryId, depth + 1));
                }
                yield compound;
            }
            case IntArrayTag.ID -> {
                // Each var-int takes at least one byte, so a minimum of 1 per element is enough
                // for the length check.
                final int[] value = new int[length(buffer, 1)];
                for (int i = 0; i < value.length; i++) {
                    value[i] = BedrockTypes.VAR_INT.read(buffer);
                }
                yield new IntArrayTag(value);
            }
            case LongArrayTag.ID -> {
                final long[] value = new long[length(buffer, 1)];
                for (int i = 0; i < value.length; i++) {
                    value[i] = BedrockTypes.VAR_LONG.read(buffer);
                }
                yield new LongArrayTag(value);
            }
            default -> throw new DecoderException("Unknown tag id " + id);
        };
    }

    /**
     * Reads a zigzag var-int length and rejects it when the remaining bytes cannot hold that many
     * elements of at least minBytes each.
     */
    private static int length(final ByteBuf buffer, final int minBytes) {
        final int length = BedrockTypes.VAR_INT.read(buffer);
        // The product is widened to long so a large length times minBytes cannot wrap into a value
        // that passes; for example length 10 with 4 readable bytes throws.
        if (length < 0 || (long) length * minBytes > buffer.readableBytes()) {
            throw new DecoderException("Tag length " + length + " exceeds the remaining " + buffer.readableBytes() + " bytes");
        }
        return length;
    }

    private static void writePayload(final ByteBuf buffer, final Tag tag) {
        // Pattern switch on the runtime tag class; each branch writes the layout its readPayload
        // case reads, with any count written by VAR_INT first.
        switch (tag) {
            case final ByteTag value -> buffer.writeByte(value.asByte());
            case final ShortTag value -> buffer.writeShortLE(value.asShort());
            case final IntTag value -> BedrockTypes.VAR_INT.write(buffer, value.asInt());
            case final LongTag value -> BedrockTypes.VAR_LONG.write(buffer, value.asLong());
            case final FloatTag value -> buffer.writeFloatLE(value.asFloat());
            case final DoubleTag value -> buffer.writeDoubleLE(value.asDouble());
            case final ByteArrayTag value -> {
                BedrockTypes.VAR_INT.write(buffer, value.getValue().length);
                buffer.writeBytes(value.getValue());
            }
            case final StringTag value -> BedrockTypes.STRING.write(buffer, value.getValue());
            case final ListTag<?> value -> {
                // An empty list has no element type and is written as a list of end tags.
                buffer.writeByte(value.isEmpty() ? 0 : value.get(0).getTagId());
                // The element id comes from the first element only; elements are then written
                // without ids of their own.
                BedrockTypes.VAR_INT.write(buffer, value.size());
                for (final Tag element : value) {
                    writePayload(buffer, element);
                }
            }
            case final CompoundTag value -> {
                for (final Map.Entry<String, Tag> entry : value.entrySet()) {
                    // Each entry is id byte, name, payload, the order the read loop expects.
                    buffer.writeByte(entry.getValue().getTagId());
                    BedrockTypes.STRING.write(buffer, entry.getKey());
                    writePayload(buffer, entry.getValue());
                }
                // End marker that stops the compound read loop.
                buffer.writeByte(0);
            }
            case final IntArrayTag value -> {
                BedrockTypes.VAR_INT.write(buffer, value.getValue().length);
                for (final int element : value.getValue()) {
                    BedrockTypes.VAR_INT.write(buffer, element);
                }
            }
            case final LongArrayTag value -> {
                BedrockTypes.VAR_INT.write(buffer, value.getValue().length);
                for (final long element : value.getValue()) {
                    BedrockTypes.VAR_LONG.write(buffer, element);
                }
            }
            // Any Tag class not matched above fails here with IllegalArgumentException rather than
            // writing nothing.
            default -> throw new IllegalArgumentException("Unknown tag " + tag.getClass());
        }
    }

}
