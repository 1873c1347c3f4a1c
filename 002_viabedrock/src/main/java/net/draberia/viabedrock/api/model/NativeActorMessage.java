/*
 * Defines the actor state messages exchanged over plugin channels: a Snapshot describing an actor,
 * or a Remove that drops one. Each channel maps to a binary codec revision from 2 to 7, and higher
 * revisions append further sections to a Snapshot. preferredChannel chooses the newest channel the
 * peer has registered, and type() returns that channel's codec. Reading validates the header,
 * every count, tag and id, and rejects any trailing bytes. Writing first checks that the snapshot
 * has every field its revision needs, then emits collections in sorted order and enforces the
 * payload limit.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public sealed interface NativeActorMessage permits NativeActorMessage.Snapshot, NativeActorMessage.Remove {
    /**
     * Channel for revision 2, decoded by TYPE. The version suffix of each channel name matches its
     * codec revision.
     */
    String CHANNEL = "viabedrock:actor_state_v2";
    String CURRENT_CHANNEL = "viabedrock:actor_state_v3";
    String QUERY_CHANNEL = "viabedrock:actor_state_v4";
    String METADATA_CHANNEL = "viabedrock:actor_state_v5";
    String COLOR_CHANNEL = "viabedrock:actor_state_v6";
    String DATA_CHANNEL = "viabedrock:actor_state_v7";
    /**
     * One MiB limit. Reading checks the readable bytes before parsing, and writing checks the
     * bytes written since the message start.
     */
    int MAX_PAYLOAD_BYTES = 1024 * 1024;
    /**
     * Limits the number of properties, and is also passed to STRING as its length limit.
     */
    int MAX_PROPERTIES = 4096;
    StringType STRING = new StringType(MAX_PROPERTIES);
    Type<NativeActorMessage> TYPE = codec(2);
    Type<NativeActorMessage> CURRENT_TYPE = codec(3);
    Type<NativeActorMessage> QUERY_TYPE = codec(4);
    Type<NativeActorMessage> METADATA_TYPE = codec(5);
    Type<NativeActorMessage> COLOR_TYPE = codec(6);
    Type<NativeActorMessage> DATA_TYPE = codec(7);
    /**
     * Ordered newest revision first, so the first registered match is the highest revision both
     * sides support.
     */
    List<String> CHANNELS = List.of(DATA_CHANNEL, COLOR_CHANNEL, METADATA_CHANNEL, QUERY_CHANNEL, CURRENT_CHANNEL, CHANNEL);

    /**
     * Returns null when no channel is registered. For example, if only the v3 and v2 channels are
     * registered, the result is the v3 channel.
     */
    static String preferredChannel(final Predicate<String> registered) {
        for (final String channel : CHANNELS) if (registered.test(channel)) return channel;
        return null;
    }

    static boolean hasStateChannel(final Predicate<String> registered) {
        return preferredChannel(registered) != null;
    }

    /**
     * True for any channel except the revision 2 one, which is the only codec that writes no
     * uniqueId.
     */
    static boolean hasIdentityChannel(final Predicate<String> registered) {
        final String channel = preferredChannel(registered);
        return channel != null && !CHANNEL.equals(channel);
    }

    /**
     * A null channel makes the switch throw NullPointerException rather than reaching the default
     * branch.
     */
    static Type<NativeActorMessage> type(final String channel) {
        return switch (channel) {
            case DATA_CHANNEL -> DATA_TYPE;
            case COLOR_CHANNEL -> COLOR_TYPE;
            case METADATA_CHANNEL -> METADATA_TYPE;
            case QUERY_CHANNEL -> QUERY_TYPE;
            case CURRENT_CHANNEL -> CURRENT_TYPE;
            case CHANNEL -> TYPE;
            default -> throw new IllegalArgumentException("Unknown native actor channel");
        };
    }

    /**
     * Builds one codec in which the revision decides which Snapshot sections are read and written.
     * The layout in read() and write() must stay in step for every revision.
     */
    private static Type<NativeActorMessage> codec(final int revision) {
        return new Type<>(NativeActorMessage.class) {
            // Because duplicate flags are rejected, no valid snapshot can hold more flags than
            // there are ActorFlags constants, so that number is the count limit. maxMetadata
            // applies the same idea to metadata ids.
            private final int maxFlags = ActorFlags.values().length;
            private final int maxMetadata = ActorDataIds.values().length;

            // The size test runs first and short-circuits, so an oversized buffer is rejected
            // before any header bytes are consumed.
            @Override
            public NativeActorMessage read(final ByteBuf buffer) {
                // Header: revision followed by a fixed marker that both sides must agree on
                if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != revision || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                    throw new IllegalArgumentException("Unsupported native actor state");
                }
                // Kind 0 is a Snapshot and kind 1 is a Remove. Any other value fails further down,
                // after the shared header fields have been read.
                final int kind = buffer.readUnsignedByte();
                final UUID uuid = Types.UUID.read(buffer);
                final UUID lifetime = Types.UUID.read(buffer);
                final boolean local = buffer.readBoolean();
                final NativeActorMessage message;
                if (kind == 0) {
                    final long runtimeId = buffer.readLong();
                    // Sections that a revision lacks are left null; uniqueId needs revision 3 or
                    // higher, and targetId needs revision 4 or higher.
                    final Long uniqueId = revision >= 3 ? buffer.readLong() : null;
                    final Long targetId = revision >= 4 ? buffer.readLong() : null;
                    final String identifier = STRING.read(buffer);
                    final String name = STRING.read(buffer);
                    final float scale = buffer.readFloat();
                    final int variant = buffer.readInt();
                    final int markVariant = buffer.readInt();
                    // A boolean presence flag comes before the optional spell colour integer.
                    final Integer spellColor = buffer.readBoolean() ? buffer.readInt() : null;
                    final Set<ActorFlags> flags = new HashSet<>();
                    // Each flag is a var-int value. An unknown value or a repeated flag aborts
                    // decoding, and the result mirrors the set that write() emits.
                    for (int count = count(buffer, this.maxFlags), i = 0; i < count; i++) {
                        final ActorFlags flag = ActorFlags.getByValue(Types.VAR_INT.readPrimitive(buffer));
                        if (flag == null || !flags.add(flag)) throw new IllegalArgumentException("Invalid native actor flag");
                    }
                    final Map<String, Object> properties = new HashMap<>();
                    // Property type tags 0 to 5 mean String, Boolean, Integer, Long, Float and
                    // Double, matching the order used in write().
                    for (int count = count(buffer, MAX_PROPERTIES), i = 0; i < count; i++) {
                        final String propertyName = STRING.read(buffer);
                        final Object value = switch (buffer.readUnsignedByte()) {
                            case 0 -> STRING.read(buffer);
                            case 1 -> buffer.readBoolean();
                            case 2 -> buffer.readInt();
                            case 3 -> buffer.readLong();
                            case 4 -> buffer.readFloat();
                            case 5 -> buffer.readDouble();
                            default -> throw new IllegalArgumentException("Unknown native actor property type");
                        };
                        // putIfAbsent returns non-null only when the name already exists, so a
                        // repeated property name fails instead of overwriting.
                        if (properties.putIfAbsent(propertyName, value) != null) throw new IllegalArgumentException("Duplicate native actor property");
                    }
                    final Map<ActorDataIds, Integer> integerMetadata;
                    // From revision 5 onward: a count, then pairs of a var-int id and a 4-byte
                    // int. Unknown or repeated ids are rejected.
                    if (revision >= 5) {
                        integerMetadata = new EnumMap<>(ActorDataIds.class);
                        for (int count = count(buffer, this.maxMetadata), i = 0; i < count; i++) {
                            final ActorDataIds id = ActorDataIds.getByValue(Types.VAR_INT.readPrimitive(buffer));
                            if (id == null || integerMetadata.putIfAbsent(id, buffer.readInt()) != null) throw new IllegalArgumentException("Invalid native actor integer metadata");
                        }
                    } else {
                        integerMetadata = null;
                    }
                    // Both palette indices are read as unsigned bytes, so they always pass the 0
                    // to 255 check in Colors.
                    final Colors colors = revision >= 6 ? new Colors(buffer.readUnsignedByte(), buffer.readUnsignedByte()) : null;
                    final Map<ActorDataIds, Number> numericMetadata;
                    if (revision >= 7) {
                        numericMetadata = new EnumMap<>(ActorDataIds.class);
                        for (int count = count(buffer, this.maxMetadata), i = 0; i < count; i++) {
                            final ActorDataIds id = ActorDataIds.getByValue(Types.VAR_INT.readPrimitive(buffer));
                            // Numeric tags are 0 for short, 1 for long, 2 for float and 3 for
                            // byte. The value is read before the id is checked, and either failure
                            // aborts decoding.
                            final Number value = switch (buffer.readUnsignedByte()) {
                                case 0 -> buffer.readShort();
                                case 1 -> buffer.readLong();
                                case 2 -> buffer.readFloat();
                                case 3 -> buffer.readByte();
                                default -> throw new IllegalArgumentException("Invalid native actor data type");
                            };
                            if (id == null || numericMetadata.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Invalid native actor data");
                        }
                    } else {
                        numericMetadata = null;
                    }
                    message = new Snapshot(uuid, lifetime, local, runtimeId, identifier, name, scale, flags, variant, markVariant, spellColor, properties, uniqueId, targetId, integerMetadata, colors, numericMetadata);
                } else if (kind == 1) {
                    message = new Remove(uuid, lifetime, local);
                } else {
                    throw new IllegalArgumentException("Unknown native actor state message");
                }
                // The whole payload must be consumed, so extra bytes after a valid message make it
                // invalid.
                if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native actor state data");
                return message;
            }

            @Override
            public void write(final ByteBuf buffer, final NativeActorMessage message) {
                // Every required-field check runs before the first byte is written, so a rejected
                // snapshot leaves the buffer untouched.
                if (revision >= 3 && message instanceof final Snapshot snapshot && snapshot.uniqueId == null) throw new IllegalArgumentException("Missing native actor unique ID");
                if (revision >= 4 && message instanceof final Snapshot snapshot && snapshot.targetId == null) throw new IllegalArgumentException("Missing native actor target metadata");
                if (revision >= 5 && message instanceof final Snapshot snapshot && snapshot.integerMetadata == null) throw new IllegalArgumentException("Missing native actor integer metadata");
                if (revision >= 7 && message instanceof final Snapshot snapshot && snapshot.numericMetadata == null) throw new IllegalArgumentException("Native actor data is unavailable");
                if (revision >= 6 && message instanceof final Snapshot snapshot && snapshot.colors == null) throw new IllegalArgumentException("Native actor color metadata is unavailable");
                // The starting offset lets checkSize measure only this message, even when the
                // buffer already holds other data.
                final int start = buffer.writerIndex();
                Types.VAR_INT.writePrimitive(buffer, revision);
                Types.VAR_INT.writePrimitive(buffer, 2225);
                // Snapshot is written as 0 and Remove as 1, matching the kinds read() accepts.
                buffer.writeByte(message instanceof Snapshot ? 0 : 1);
                Types.UUID.write(buffer, message.uuid());
                Types.UUID.write(buffer, message.lifetime());
                buffer.writeBoolean(message.localPlayer());
                if (message instanceof final Snapshot snapshot) {
                    buffer.writeLong(snapshot.runtimeId);
                    if (revision >= 3) buffer.writeLong(snapshot.uniqueId);
                    if (revision >= 4) buffer.writeLong(snapshot.targetId);
                    STRING.write(buffer, snapshot.identifier);
                    STRING.write(buffer, snapshot.name);
                    // Scale, variant and markVariant use fixed widths, matching the reads of
                    // float, int and int.
                    buffer.writeFloat(snapshot.scale).writeInt(snapshot.variant).writeInt(snapshot.markVariant);
                    buffer.writeBoolean(snapshot.spellColor != null);
                    if (snapshot.spellColor != null) buffer.writeInt(snapshot.spellColor);
                    Types.VAR_INT.writePrimitive(buffer, snapshot.flags.size());
                    // Flags are sorted by their value so that the same set always encodes to the
                    // same bytes, whatever the set's iteration order.
                    for (final ActorFlags flag : snapshot.flags.stream().sorted(Comparator.comparingInt(ActorFlags::getValue)).toList()) Types.VAR_INT.writePrimitive(buffer, flag.getValue());
                    // read() rejects property counts above MAX_PROPERTIES, so write() refuses to
                    // produce them.
                    if (snapshot.properties.size() > MAX_PROPERTIES) throw new IllegalArgumentException("Too many native actor properties");
                    Types.VAR_INT.writePrimitive(buffer, snapshot.properties.size());
                    // A TreeMap orders property names by natural String order, which keeps the
                    // encoding deterministic.
                    for (final Map.Entry<String, Object> entry : new TreeMap<>(snapshot.properties).entrySet()) {
                        STRING.write(buffer, entry.getKey());
                        switch (entry.getValue()) {
                            // writeByte returns the buffer, so each type tag is written before its
                            // value.
                            case String string -> STRING.write(buffer.writeByte(0), string);
                            case Boolean bool -> buffer.writeByte(1).writeBoolean(bool);
                            case Integer integer -> buffer.writeByte(2).writeInt(integer);
                            case Long integer -> buffer.writeByte(3).writeLong(integer);
                            case Float number -> buffer.writeByte(4).writeFloat(number);
                            case Double number -> buffer.writeByte(5).writeDouble(number);
                            default -> throw new IllegalArgumentException("Unsupported native actor property type");
                        }
                        // Checking after every entry stops the write as soon as the limit is
                        // crossed, rather than only after the whole map is written.
                        checkSize(buffer, start);
                    }
                    if (revision >= 5) {
                        Types.VAR_INT.writePrimitive(buffer, snapshot.integerMetadata.size());
                        // Entries are sorted by id value, which gives a stable byte order
                        // independent of map order.
                        for (final Map.Entry<ActorDataIds, Integer> entry : snapshot.integerMetadata.entrySet().stream().sorted(Comparator.comparingInt(pair -> pair.getKey().getValue())).toList()) {
                            Types.VAR_INT.writePrimitive(buffer, entry.getKey().getValue());
                            buffer.writeInt(entry.getValue());
                            checkSize(buffer, start);
                        }
                    }
                    // Colours follow the integer metadata, the same order in which read() consumes
                    // them.
                    if (revision >= 6) buffer.writeByte(snapshot.colors.primary).writeByte(snapshot.colors.secondary);
                    if (revision >= 7) {
                        Types.VAR_INT.writePrimitive(buffer, snapshot.numericMetadata.size());
                        // Numeric metadata is also sorted by id value. Its type tags must match
                        // the switch in read().
                        for (final Map.Entry<ActorDataIds, Number> entry : snapshot.numericMetadata.entrySet().stream().sorted(Comparator.comparingInt(pair -> pair.getKey().getValue())).toList()) {
                            Types.VAR_INT.writePrimitive(buffer, entry.getKey().getValue());
                            switch (entry.getValue()) {
                                case Short value -> buffer.writeByte(0).writeShort(value);
                                case Long value -> buffer.writeByte(1).writeLong(value);
                                case Float value -> buffer.writeByte(2).writeFloat(value);
                                case Byte value -> buffer.writeByte(3).writeByte(value);
                                default -> throw new IllegalArgumentException("Unsupported native actor data type");
                            }
                            checkSize(buffer, start);
                        }
                    }
                }
                // The final check also covers Remove messages and snapshots whose loops wrote no
                // entries.
                checkSize(buffer, start);
            }

            // Rejects negative var-ints and counts above the limit before any loop relies on them.
            private static int count(final ByteBuf buffer, final int maximum) {
                final int count = Types.VAR_INT.readPrimitive(buffer);
                if (count < 0 || count > maximum) throw new IllegalArgumentException("Invalid native actor state count");
                return count;
            }

            private static void checkSize(final ByteBuf buffer, final int start) {
                if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Native actor state exceeds the payload limit");
            }
        };
    }
    /**
     * These three accessors are shared by both message kinds and form the header after the kind
     * byte.
     */
    UUID uuid();
    UUID lifetime();
    boolean localPlayer();
    /**
     * Fields from later revisions may be null. write() rejects a null field only when the codec
     * revision requires that section.
     */
    record Snapshot(UUID uuid, UUID lifetime, boolean localPlayer, long runtimeId, String identifier, String name, float scale, Set<ActorFlags> flags, int variant, int markVariant, Integer spellColor, Map<String, Object> properties, Long uniqueId, Long targetId, Map<ActorDataIds, Integer> integerMetadata, Colors colors, Map<ActorDataIds, Number> numericMetadata) implements NativeActorMessage {
        /**
         * Each shorter constructor passes null for every field added by a later revision.
         */
        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId, final String identifier, final String name, final float scale, final Set<ActorFlags> flags, final int variant, final int markVariant, final Integer spellColor, final Map<String, Object> properties) {
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant, spellColor, properties, null, null, null, null, null);
        }

        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId, final String identifier, final String name, final float scale, final Set<ActorFlags> flags, final int variant, final int markVariant, final Integer spellColor, final Map<String, Object> properties, final Long uniqueId) {
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant, spellColor, properties, uniqueId, null, null, null, null);
        }

        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId, final String identifier, final String name, final float scale, final Set<ActorFlags> flags, final int variant, final int markVariant, final Integer spellColor, final Map<String, Object> properties, final Long uniqueId, final Long targetId) {
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant, spellColor, properties, uniqueId, targetId, null, null, null);
        }

        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId, final String identifier, final String name, final float scale, final Set<ActorFlags> flags, final int variant, final int markVariant, final Integer spellColor, final Map<String, Object> properties, final Long uniqueId, final Long targetId, final Map<ActorDataIds, Integer> integerMetadata) {
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant, spellColor, properties, uniqueId, targetId, integerMetadata, null, null);
        }

        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId, final String identifier, final String name, final float scale, final Set<ActorFlags> flags, final int variant, final int markVariant, final Integer spellColor, final Map<String, Object> properties, final Long uniqueId, final Long targetId, final Map<ActorDataIds, Integer> integerMetadata, final Colors colors) {
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant, spellColor, properties, uniqueId, targetId, integerMetadata, colors, null);
        }

        /**
         * The flag set and maps are copied into unmodifiable collections. Set.copyOf and
         * Map.copyOf throw NullPointerException on null elements, and flags and properties must
         * not be null.
         */
        public Snapshot {
            integerMetadata = integerMetadata == null ? null : Map.copyOf(integerMetadata);
            numericMetadata = numericMetadata == null ? null : Map.copyOf(numericMetadata);
            // The allowed numeric types are exactly the four that write() can tag.
            if (numericMetadata != null && !numericMetadata.values().stream().allMatch(value -> value instanceof Byte || value instanceof Short || value instanceof Long || value instanceof Float)) {
                throw new IllegalArgumentException("Unsupported native actor data type");
            }
            flags = Set.copyOf(flags);
            properties = Map.copyOf(properties);
            // The accepted property types are the six that write() encodes, so a valid snapshot
            // never reaches write()'s unsupported-type branch.
            for (final Object value : properties.values()) {
                if (!(value instanceof String) && !(value instanceof Boolean) && !(value instanceof Integer)
                    && !(value instanceof Long) && !(value instanceof Float) && !(value instanceof Double)) {
                    throw new IllegalArgumentException("Unsupported native actor property type");
                }
            }
        }
    }

    /**
     * Each palette index must fit an unsigned byte, so writeByte keeps it unchanged and read()
     * restores the same value.
     */
    record Colors(int primary, int secondary) {
        public Colors {
            if (primary < 0 || primary > 255 || secondary < 0 || secondary > 255) throw new IllegalArgumentException("Native actor palette index must fit an unsigned byte");
        }
    }

    /**
     * A Remove has no body; it is encoded as the kind byte 1 followed by the shared header.
     */
    record Remove(UUID uuid, UUID lifetime, boolean localPlayer) implements NativeActorMessage {
    }
}
