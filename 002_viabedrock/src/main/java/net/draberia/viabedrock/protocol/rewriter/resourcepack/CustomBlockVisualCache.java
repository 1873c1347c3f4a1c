/*
 * Caches compiled custom block visual snapshots under a SHA-256 key that covers the cache format,
 * the Bedrock protocol version, the pack stack, voxel shapes, available carrier states and the
 * encoded block properties. load checks the configured cache mode, computes the key and hands off
 * to one shared Store. The Store tries its least-recently-used memory map, then a checksummed file
 * on disk, and only then the caller's compile supplier. Fresh results are weighed, written
 * atomically and pruned to byte budgets and an entry count. Failures while fingerprinting or
 * caching fall back to the compiled result.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.Gson;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.http.ConvertedResourcePackCache;
import net.draberia.viabedrock.platform.ViaBedrockConfig;
import net.draberia.viabedrock.platform.ViaBedrockPlatform;
import net.draberia.viabedrock.protocol.data.ProtocolConstants;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.VoxelShapeRegistry;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class CustomBlockVisualCache {

    /**
     * Hashed into every key and stored in every envelope, so changing it makes all existing
     * entries miss.
     */
    private static final int FORMAT = 3;
    /**
     * 32 << 20 is 33,554,432 bytes, the size limit applied to cache files both when reading and
     * when writing.
     */
    private static final int MAX_ENTRY_BYTES = 32 << 20;
    private static final Gson GSON = new Gson();
    /**
     * Shared by all callers: 32 MiB memory budget, 128 MiB disk budget, and at most 8 entries in
     * each tier.
     */
    private static final Store SHARED = new Store(32L << 20, 128L << 20, 8);

    /**
     * The compact constructor stores unmodifiable copies. It rejects a visual whose key differs
     * from its javaState, and any mapping that points at a carrier absent from visuals.
     */
    public record Snapshot(Map<Integer, CustomBlockVisual> visuals, Map<String, Integer> mappings) {
        public Snapshot {
            visuals = Map.copyOf(visuals);
            mappings = Map.copyOf(mappings);
            for (final Map.Entry<Integer, CustomBlockVisual> entry : visuals.entrySet()) {
                if (entry.getKey() != entry.getValue().javaState()) throw new IllegalArgumentException("Mismatched compiled block carrier");
            }
            if (!visuals.keySet().containsAll(mappings.values())) {
                throw new IllegalArgumentException("Missing compiled block carrier");
            }
        }
    }

    public static Snapshot load(final ResourcePackStorage packs, final BlockProperties[] blocks, final Supplier<Snapshot> compile) {
        final ViaBedrockConfig config = ViaBedrock.getConfig();
        // A null config skips both mode checks, so caching still happens, but only in memory
        // because the directory below stays null.
        if (config != null && config.getPackCacheMode() == ViaBedrockConfig.PackCacheMode.DISABLED) return compile.get();
        final String key;
        try {
            // Any fingerprint failure compiles directly and caches nothing.
            key = fingerprint(packs, blocks, CustomBlockResourceRewriter.availableStates());
        } catch (final Exception ignored) {
            return compile.get();
        }
        final ViaBedrockPlatform platform = ViaBedrock.getPlatform();
        // A disk directory is used only in DISK mode with a platform that has a server packs
        // folder; otherwise the cache is memory only.
        final Path directory = config != null && config.getPackCacheMode() == ViaBedrockConfig.PackCacheMode.DISK && platform != null && platform.getServerPacksFolder() != null
            ? platform.getServerPacksFolder().toPath().resolve("compiled_blocks")
            : null;
        return SHARED.get(key, directory, compile);
    }

    /**
     * Bytes go through a DigestOutputStream into a null stream, so they only feed the hash. Each
     * variable-length section is preceded by its size, which keeps section boundaries unambiguous.
     * The result is 64 lowercase hex characters, the same form that the disk pruning pattern
     * matches.
     */
    static String fingerprint(final ResourcePackStorage packs, final BlockProperties[] blocks, final List<Integer> carriers) throws Exception {
        final MessageDigest digest = digest();
        try (final DataOutputStream output = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
            output.writeInt(FORMAT);
            output.writeInt(ProtocolConstants.BEDROCK_PROTOCOL_VERSION);
            output.writeUTF(ConvertedResourcePackCache.fingerprint(packs.getPackStackBottomToTop()));
            writeVoxelShapes(output, packs.getVoxelShapes());
            output.writeInt(carriers.size());
            for (final int c : carriers) output.writeInt(c);
            output.writeInt(blocks.length);
            for (final BlockProperties block : blocks) {
                // Each block is serialised with the Bedrock block properties codec into a
                // temporary buffer. The buffer is released in finally even if writing fails.
                final ByteBuf encoded = Unpooled.buffer();
                try {
                    BedrockTypes.BLOCK_PROPERTIES.write(encoded, block);
                    output.writeInt(encoded.readableBytes());
                    output.write(ByteBufUtil.getBytes(encoded));
                } finally {
                    encoded.release();
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Shapes are hashed in list order. Names are sorted by key first, so the map's iteration order
     * cannot change the fingerprint.
     */
    private static void writeVoxelShapes(final DataOutputStream output, final VoxelShapeRegistry.Snapshot shapes) throws IOException {
        output.writeInt(shapes.shapes().size());
        for (final VoxelShapeRegistry.Shape shape : shapes.shapes()) {
            output.writeInt(shape.xSize()); output.writeInt(shape.ySize()); output.writeInt(shape.zSize());
            byte[] cells = shape.cells(); output.writeInt(cells.length); output.write(cells);
            for (final List<Float> axis : List.of(shape.xCoordinates(), shape.yCoordinates(), shape.zCoordinates())) {
                output.writeInt(axis.size());
                for (final float value : axis) output.writeFloat(value);
            }
        }
        output.writeInt(shapes.names().size());
        for (final Map.Entry<String, Integer> name : shapes.names().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            output.writeUTF(name.getKey()); output.writeInt(name.getValue());
        }
        output.writeInt(shapes.customShapeCount());
    }

    /**
     * SHA-256 is required on every Java platform, so a missing algorithm is rethrown unchecked
     * rather than handled.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static final class Store {
        private final long memoryBudget, diskBudget;
        private final int maxEntries;
        /**
         * Access order means get moves an entry to the tail, so iteration starts at the least
         * recently used entry, which the eviction loop relies on.
         */
        private final Map<String, Entry> memory = new LinkedHashMap<>(16, 0.75f, true);
        /**
         * Sum of the weights of entries held in memory, changed only under the memory lock.
         */
        private long retained;

        Store(long memoryBudget, long diskBudget, int maxEntries) {
            this.memoryBudget = memoryBudget;
            this.diskBudget = diskBudget;
            this.maxEntries = maxEntries;
        }

        /**
         * The lock covers only the lookup and the update, not disk IO or compiling. Two threads
         * missing the same key may therefore both compile; the later put replaces the earlier one
         * and the replaced weight is subtracted.
         */
        Snapshot get(final String key, final Path directory, final Supplier<Snapshot> compile) {
            Entry entry;
            synchronized (memory) { entry = memory.get(key); }
            if (entry != null) return entry.snapshot;
            entry = directory == null ? null : read(directory.resolve(key + ".bin"), key);
            if (entry == null) {
                Snapshot compiled = compile.get();
                try {
                    // Weight is estimated as three times the JSON length; for example, 1,000,000
                    // JSON bytes weigh 3,000,000. The 65 is the 64-character hex checksum plus the
                    // newline header.
                    byte[] json = GSON.toJson(new Envelope(FORMAT, key, compiled)).getBytes(StandardCharsets.UTF_8);
                    entry = new Entry(compiled, json.length * 3L);
                    if (directory != null && json.length + 65 <= MAX_ENTRY_BYTES && json.length + 65 <= diskBudget) write(directory, key, json);
                } catch (RuntimeException ignored) {
                    // If serialisation fails, the result is returned without entering either tier.
                    return compiled;
                }
            }
            // An entry heavier than the whole memory budget is never kept in memory. Eviction
            // removes from the least recently used end; adding a ninth entry to eight drops the
            // oldest one.
            if (entry.weight <= memoryBudget) synchronized (memory) {
                final Entry replaced = memory.put(key, entry);
                retained += entry.weight - (replaced == null ? 0 : replaced.weight);
                final var eldest = memory.values().iterator();
                while (retained > memoryBudget || memory.size() > maxEntries) { retained -= eldest.next().weight; eldest.remove(); }
            }
            return entry.snapshot;
        }

        /**
         * Every check returns null on failure, so a missing, oversized, corrupt, stale or
         * mismatched file simply leads to a recompile.
         */
        private Entry read(final Path file, final String key) {
            try {
                if (!Files.isRegularFile(file) || Files.size(file) > MAX_ENTRY_BYTES) return null;
                final byte[] bytes;
                // Reading one byte past the limit catches a file that grew after the size check.
                try (InputStream input = Files.newInputStream(file)) { bytes = input.readNBytes(MAX_ENTRY_BYTES + 1); }
                if (bytes.length < 65 || bytes.length > MAX_ENTRY_BYTES || bytes[64] != '\n') return null;
                final MessageDigest digest = digest(); digest.update(bytes, 65, bytes.length - 65);
                // The header must equal the hash of the payload, which rejects truncated or
                // altered files.
                if (!HexFormat.of().formatHex(digest.digest()).equals(new String(bytes, 0, 64, StandardCharsets.US_ASCII))) return null;
                final Envelope envelope = GSON.fromJson(new String(bytes, 65, bytes.length - 65, StandardCharsets.UTF_8), Envelope.class);
                if (envelope == null || envelope.format != FORMAT || !key.equals(envelope.key) || envelope.snapshot == null) return null;
                // Refreshes the modification time so that disk pruning treats this file as
                // recently used.
                try { Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis())); } catch (final IOException ignored) { }
                // Weighs the whole file, including the 65-byte header, times three.
                return new Entry(envelope.snapshot, bytes.length * 3L);
            } catch (final IOException | RuntimeException ignored) {
                return null;
            }
        }

        /**
         * Synchronised on the Store, so writes and pruning in this process never overlap. The UUID
         * in the temporary name keeps concurrent temporary files distinct.
         */
        private synchronized void write(final Path directory, final String key, final byte[] payload) {
            Path temporary = null;
            try {
                Files.createDirectories(directory);
                temporary = directory.resolve(key + "." + UUID.randomUUID() + ".tmp");
                // File layout: hex SHA-256 of the payload, a newline, then the JSON payload
                try (OutputStream output = Files.newOutputStream(temporary)) {
                    output.write(HexFormat.of().formatHex(digest().digest(payload)).getBytes(StandardCharsets.US_ASCII));
                    output.write('\n'); output.write(payload);
                }
                final Path target = directory.resolve(key + ".bin");
                // The move replaces the target in one step so a reader never sees a partial file.
                // Where atomic moves are unsupported, an ordinary replacing move is used instead.
                try { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (final AtomicMoveNotSupportedException ignored) { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING); }
                // Prune the least recently used cache files until within the disk budget and entry limit
                try (Stream<Path> files = Files.list(directory)) {
                    // Only files named like a cache key count toward the limits. A file whose size
                    // or time cannot be read counts as 0 bytes with time 0, so it sorts first and
                    // is deleted first. The boolean tie-breaker places the file just written after
                    // other files with the same timestamp.
                    final List<DiskEntry> entries = files.filter(file -> file.getFileName().toString().matches("[0-9a-f]{64}\\.bin"))
                        .map(file -> { try { return new DiskEntry(file, Files.size(file), Files.getLastModifiedTime(file).toMillis()); } catch (final IOException ignored) { return new DiskEntry(file, 0, 0); } })
                        .sorted(Comparator.comparingLong(DiskEntry::modified).thenComparing(entry -> entry.path.equals(target))).toList();
                    long bytes = entries.stream().mapToLong(DiskEntry::bytes).sum(); int count = entries.size();
                    for (final DiskEntry entry : entries) {
                        // Deletes oldest first until both limits hold; for example, nine files
                        // under an eight-entry limit lose only the oldest.
                        if (bytes <= diskBudget && count <= maxEntries) break;
                        Files.deleteIfExists(entry.path); bytes -= entry.bytes; count--;
                    }
                }
            } catch (final IOException | RuntimeException ignored) {
            } finally {
                // After a successful move the temporary file is already gone. After a failure this
                // removes the leftover.
                if (temporary != null) try { Files.deleteIfExists(temporary); } catch (final IOException ignored) { }
            }
        }
    }

    /**
     * Weight is the estimated memory cost in bytes that is counted against the memory budget.
     */
    private record Entry(Snapshot snapshot, long weight) { }
    /**
     * The JSON shape stored on disk; format and key are checked again when it is read.
     */
    private record Envelope(int format, String key, Snapshot snapshot) { }
    private record DiskEntry(Path path, long bytes, long modified) { }

    private CustomBlockVisualCache() { }
}
