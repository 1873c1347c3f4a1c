/*
 * Reads and writes data store actions, where an unsigned var int variant picks an update, a change
 * or a removal. Updates carry a single double, boolean or string and are shared with the nested
 * UpdateType, which uses the same layout without the variant prefix. Changes carry a tagged value
 * tree of nulls, booleans, longs, doubles, strings, lists and string-keyed maps, read recursively
 * with a depth limit and a running count of every value, so one packet cannot build an unbounded
 * structure. Each writer mirrors its reader field for field.
 */
package net.draberia.viabedrock.protocol.types.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.model.DataStoreAction;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class DataStoreActionType extends Type<DataStoreAction> {

    /**
     * Depth is checked before a value is read, so nesting levels 0 through 32 are accepted.
     */
    private static final int MAX_DEPTH = 32;
    /**
     * Bounds both the total values in one tree and the declared size of any single list or map.
     */
    private static final int MAX_ENTRIES = 4096;

    public DataStoreActionType() {
        super(DataStoreAction.class);
    }

    @Override
    public DataStoreAction read(final ByteBuf buffer) {
        final int variant = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
        return switch (variant) {
            case 0 -> readUpdate(buffer);
            // Arguments evaluate left to right, matching the wire order; each change starts a
            // fresh one-element counter for readDynamic.
            case 1 -> new DataStoreAction.Change(
                BedrockTypes.STRING.read(buffer),
                BedrockTypes.STRING.read(buffer),
                buffer.readUnsignedIntLE(),
                readDynamic(buffer, 0, new int[1])
            );
            case 2 -> new DataStoreAction.Removal(BedrockTypes.STRING.read(buffer));
            default -> throw new DecoderException("Unknown data store action " + variant);
        };
    }

    @Override
    public void write(final ByteBuf buffer, final DataStoreAction value) {
        switch (value) {
            case final DataStoreAction.Update update -> {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
                writeUpdate(buffer, update);
            }
            case final DataStoreAction.Change change -> {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
                BedrockTypes.STRING.write(buffer, change.dataStore());
                BedrockTypes.STRING.write(buffer, change.property());
                // The count was read unsigned into a long; the int cast keeps its low 32 bits, so
                // 4294967295 is written as -1, the same four bytes, and reads back as 4294967295.
                buffer.writeIntLE((int) change.updateCount());
                writeDynamic(buffer, change.value(), 0);
            }
            case final DataStoreAction.Removal removal -> {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 2);
                BedrockTypes.STRING.write(buffer, removal.dataStore());
            }
        }
    }

    static DataStoreAction.Update readUpdate(final ByteBuf buffer) {
        final String dataStore = BedrockTypes.STRING.read(buffer);
        final String property = BedrockTypes.STRING.read(buffer);
        final String path = BedrockTypes.STRING.read(buffer);
        final int variant = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
        // Tag 0, 1 or 2 selects double, boolean or string; any other tag fails decoding.
        final Object value = switch (variant) {
            case 0 -> buffer.readDoubleLE();
            case 1 -> buffer.readBoolean();
            case 2 -> BedrockTypes.STRING.read(buffer);
            default -> throw new DecoderException("Unknown data store value " + variant);
        };
        // The two trailing unsigned ints are the property count, then the path count, in argument
        // order.
        return new DataStoreAction.Update(dataStore, property, path, value, buffer.readUnsignedIntLE(), buffer.readUnsignedIntLE());
    }

    static void writeUpdate(final ByteBuf buffer, final DataStoreAction.Update update) {
        BedrockTypes.STRING.write(buffer, update.dataStore());
        BedrockTypes.STRING.write(buffer, update.property());
        BedrockTypes.STRING.write(buffer, update.path());
        // Only Double, Boolean and String have a tag; any other value type throws before the
        // counts are written.
        switch (update.value()) {
            case final Double number -> {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
                buffer.writeDoubleLE(number);
            }
            case final Boolean bool -> {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 1);
                buffer.writeBoolean(bool);
            }
            case final String text -> {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 2);
                BedrockTypes.STRING.write(buffer, text);
            }
            default -> throw new IllegalStateException("Unsupported data store value");
        }
        buffer.writeIntLE((int) update.propertyUpdateCount());
        buffer.writeIntLE((int) update.pathUpdateCount());
    }

    private static Object readDynamic(final ByteBuf buffer, final int depth, final int[] entries) {
        // entries[0] counts all values read across the whole tree
        if (depth > MAX_DEPTH || ++entries[0] > MAX_ENTRIES) {
            throw new DecoderException("Data store value is too large");
        }

        // Value tags are 4-byte little-endian ints, unlike the var int action variant.
        final int type = buffer.readIntLE();
        return switch (type) {
            case 0 -> null;
            case 1 -> buffer.readBoolean();
            case 2 -> buffer.readLongLE();
            case 3 -> buffer.readDoubleLE();
            case 4 -> BedrockTypes.STRING.read(buffer);
            case 5 -> {
                final int size = count(buffer);
                // The initial capacity is capped at 64, so a large declared size allocates little
                // up front; the list grows only as elements actually decode.
                final List<Object> list = new ArrayList<>(Math.min(size, 64));
                for (int index = 0; index < size; index++) {
                    list.add(readDynamic(buffer, depth + 1, entries));
                }
                yield list;
            }
            case 6 -> {
                final int size = count(buffer);
                final Map<String, Object> map = new LinkedHashMap<>();
                for (int index = 0; index < size; index++) {
                    // The key is read before its value; a repeated key keeps its first position
                    // but takes the later value.
                    map.put(BedrockTypes.STRING.read(buffer), readDynamic(buffer, depth + 1, entries));
                }
                yield map;
            }
            default -> throw new DecoderException("Unknown data store value type " + type);
        };
    }

    private static int count(final ByteBuf buffer) {
        final int size = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
        // A negative result from the var int reader is rejected along with any size above
        // MAX_ENTRIES.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new DecoderException("Data store collection is too large");
        }
        return size;
    }

    private static void writeDynamic(final ByteBuf buffer, final Object value, final int depth) {
        // Only depth is limited on write, not the total value count.
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Data store value is too deep");
        }
        switch (value) {
            case null -> buffer.writeIntLE(0);
            case final Boolean bool -> {
                buffer.writeIntLE(1);
                buffer.writeBoolean(bool);
            }
            // Whole numbers must be Long; an Integer has no case and reaches the default, which
            // throws.
            case final Long number -> {
                buffer.writeIntLE(2);
                buffer.writeLongLE(number);
            }
            case final Double number -> {
                buffer.writeIntLE(3);
                buffer.writeDoubleLE(number);
            }
            case final String text -> {
                buffer.writeIntLE(4);
                BedrockTypes.STRING.write(buffer, text);
            }
            case final List<?> list -> {
                buffer.writeIntLE(5);
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, list.size());
                for (final Object entry : list) {
                    writeDynamic(buffer, entry, depth + 1);
                }
            }
            case final Map<?, ?> map -> {
                buffer.writeIntLE(6);
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, map.size());
                for (final Map.Entry<?, ?> entry : map.entrySet()) {
                    // Keys must be Strings; any other key type fails this cast.
                    BedrockTypes.STRING.write(buffer, (String) entry.getKey());
                    writeDynamic(buffer, entry.getValue(), depth + 1);
                }
            }
            default -> throw new IllegalArgumentException("Unsupported data store value " + value.getClass());
        }
    }

    /**
     * Standalone codec for an update with no leading variant number, using the same static helpers
     * as the action codec.
     */
    public static final class UpdateType extends Type<DataStoreAction.Update> {

        public UpdateType() {
            super(DataStoreAction.Update.class);
        }

        @Override
        public DataStoreAction.Update read(final ByteBuf buffer) {
            return DataStoreActionType.readUpdate(buffer);
        }

        @Override
        public void write(final ByteBuf buffer, final DataStoreAction.Update value) {
            DataStoreActionType.writeUpdate(buffer, value);
        }
    }

}
