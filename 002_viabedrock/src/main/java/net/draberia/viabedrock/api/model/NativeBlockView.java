/*
 * Keeps a readable copy of the native block states of one dimension, built from
 * NativeBlockIdentifiers messages passed in order to accept. A Reset must come first: it replaces
 * the whole Snapshot, and any later message for another dimension, or any message before a Reset,
 * is dropped. Writers are serialised by the synchronized accept, while block, state and
 * fluidJavaId read the volatile snapshot without a lock. Chunk layer arrays are copied before each
 * change and stored back whole, and each chunk change bumps the snapshot's version so that the
 * small chunk cache misses on its next lookup.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeBlockView {

    /**
     * Replaced or cleared as a whole, so a reader that copies it into a local keeps working
     * against one Snapshot even if accept installs a new one meanwhile.
     */
    private volatile Snapshot snapshot;

    /**
     * Drops everything; until the next Reset, ready is false and every lookup returns null.
     */
    public synchronized void clear() {
        this.snapshot = null;
    }

    public boolean ready() {
        return this.snapshot != null;
    }

    public NativeBlockIdentifiers.Reset world() {
        final Snapshot current = this.snapshot;
        return current == null ? null : current.world;
    }

    public String baseGameVersion() {
        final NativeBlockIdentifiers.Reset world = this.world();
        return world == null ? null : world.baseGameVersion();
    }

    // A Reset starts a new snapshot; other messages only apply to the snapshot's dimension.
    public synchronized void accept(final NativeBlockIdentifiers message) {
        if (message instanceof final NativeBlockIdentifiers.Reset reset) {
            this.snapshot = new Snapshot(reset);
            return;
        }

        final Snapshot current = this.snapshot;
        // Messages for another dimension are ignored rather than rejected, unlike an out-of-range
        // Section below.
        if (current == null || message.dimension() != current.world.dimension()) {
            return;
        }

        if (message instanceof final NativeBlockIdentifiers.Section section) {
            // Turns the absolute section Y into an index within the column: with minY -64 and
            // height 384, sectionY -4 gives 0 and the valid range is 0 to 23, so sectionY 20
            // throws.
            final long offset = (long) section.sectionY() - (current.world.minY() >> 4);
            if (offset < 0 || offset >= current.world.height() >> 4) {
                throw new IllegalArgumentException("Native section lies outside the world");
            }
            final long key = key(section.chunkX(), section.chunkZ());
            // At most 8192 distinct chunks are kept; replacing a chunk that is already stored is
            // still allowed at the limit.
            if (!current.chunks.containsKey(key) && current.chunks.size() >= 8192) {
                throw new IllegalArgumentException("Native block view exceeds its chunk limit");
            }
            final NativeBlockSection[][] previous = current.chunks.get(key);
            // A new chunk gets both layers sized to the world's section count; an existing one is
            // copied at the changed layer, so readers holding the old array never see it change.
            final NativeBlockSection[][] layers = previous == null
                    ? new NativeBlockSection[2][current.world.height() >> 4]
                    : copyLayers(previous, section.layer());
            layers[section.layer()][(int) offset] = section.blocks();
            current.chunks.put(key, layers);
            changed(current);
        } else if (message instanceof final NativeBlockIdentifiers.Update update) {
            final BlockPosition position = update.position();
            final NativeBlockSection[][] existing = current.chunks.get(key(position.x() >> 4, position.z() >> 4));
            final int sectionIndex = sectionIndex(current.world, position.y());
            // Updates for a chunk that was never sent, or for a Y outside the world, are dropped
            // without an exception.
            if (existing == null || sectionIndex < 0 || sectionIndex >= existing[update.layer()].length) {
                return;
            }
            final NativeBlockSection[][] layers = copyLayers(existing, update.layer());
            final NativeBlockSection[] sections = layers[update.layer()];
            // A section never sent for this chunk starts as a fresh section seeded with the
            // world's air state, and the update is written into that.
            final NativeBlockSection section = sections[sectionIndex] != null
                    ? sections[sectionIndex]
                    : new NativeBlockSection(new int[]{current.world.air()}, new long[0]);
            sections[sectionIndex] = section.with(NativeBlockSection.index(position.x(), position.y(), position.z()), update.state());
            current.chunks.put(key(position.x() >> 4, position.z() >> 4), layers);
            changed(current);
        } else if (message instanceof final NativeBlockIdentifiers.Dictionary dictionary) {
            // Keyed by state first, so a state repeated within one message counts once and its
            // last entry wins.
            final Map<Integer, NativeBlockIdentifiers.Name> updates = new HashMap<>();
            for (final NativeBlockIdentifiers.Name name : dictionary.names()) {
                updates.put(name.state(), name);
            }
            // Totals are projected before anything changes: a replaced state adds only its size
            // difference and no new count, so a message that would pass 1,000,000 states or
            // 67108864 bytes fails with the dictionary untouched.
            int bytes = current.dictionaryBytes;
            int states = current.names.size();
            for (final NativeBlockIdentifiers.Name name : updates.values()) {
                final NativeBlockIdentifiers.Name previous = current.names.get(name.state());
                bytes += name.encodedSize() - (previous == null ? 0 : previous.encodedSize());
                states += previous == null ? 1 : 0;
            }
            if (states > 1000000 || bytes > 67108864) {
                throw new IllegalArgumentException("Native block dictionary exceeds its retained limits");
            }
            current.names.putAll(updates);
            current.dictionaryBytes = bytes;
        } else if (message instanceof final NativeBlockIdentifiers.Forget forget) {
            // After this the chunk's blocks read as air; forgetting an unknown chunk only bumps
            // the version.
            current.chunks.remove(key(forget.chunkX(), forget.chunkZ()));
            changed(current);
        }
    }

    /**
     * Reads layer 0 and maps both an unknown state and an empty identifier to null.
     */
    public String block(final int x, final int y, final int z) {
        final NativeBlockIdentifiers.Name state = this.state(x, y, z, 0);
        return state == null || state.identifier().isEmpty() ? null : state.identifier();
    }

    public NativeBlockIdentifiers.Name state(final int x, final int y, final int z, final int layer) {
        NativeBlockIdentifiers.layer(layer);
        return state(this.snapshot, x, y, z, layer);
    }

    // Air in the secondary layer falls back to the layer-0 block.
    public Integer fluidJavaId(final int x, final int y, final int z) {
        // Read once, so both layer lookups use the same Snapshot even if a Reset lands in between.
        final Snapshot current = this.snapshot;
        // A missing layer-1 section also yields the synthetic air name, so a block with no
        // secondary data falls back to its layer-0 name.
        final NativeBlockIdentifiers.Name secondary = state(current, x, y, z, 1);
        if (secondary == null || secondary.identifier().isEmpty()) {
            return null;
        }
        final NativeBlockIdentifiers.Name selected = secondary.identifier().equals("minecraft:air")
                ? state(current, x, y, z, 0)
                : secondary;
        return selected == null || selected.identifier().isEmpty() ? null : selected.fluidJavaId();
    }

    private static NativeBlockIdentifiers.Name state(final Snapshot current, final int x, final int y, final int z, final int layer) {
        if (current == null) {
            return null;
        }
        final NativeBlockSection[][] existing = chunk(current, x >> 4, z >> 4);
        final int sectionIndex = sectionIndex(current.world, y);
        // An unloaded chunk, a Y outside the world or a section never sent all read as the
        // synthetic air name.
        if (existing == null || sectionIndex < 0 || sectionIndex >= existing[layer].length || existing[layer][sectionIndex] == null) {
            return current.air;
        }
        final int state = existing[layer][sectionIndex].state(NativeBlockSection.index(x, y, z));
        // The world's air id gets the snapshot's own air name even if no Dictionary listed it; any
        // other id missing from names gives null.
        return state == current.world.air() ? current.air : current.names.get(state);
    }

    private static final class Snapshot {
        private final NativeBlockIdentifiers.Reset world;
        private final NativeBlockIdentifiers.Name air;
        /**
         * Each value holds two layers of section arrays indexed by sectionIndex, keyed by the
         * mixed chunk key.
         */
        private final Map<Long, NativeBlockSection[][]> chunks = new ConcurrentHashMap<>();
        private final Map<Integer, NativeBlockIdentifiers.Name> names = new ConcurrentHashMap<>();
        /**
         * Running total of encodedSize over names, only changed inside the synchronized accept.
         */
        private int dictionaryBytes;
        /**
         * Cache entries stamped with an older value are treated as misses.
         */
        private volatile int version;
        private final LastChunk[] recent = new LastChunk[64];

        private Snapshot(final NativeBlockIdentifiers.Reset world) {
            this.world = world;
            this.air = new NativeBlockIdentifiers.Name(world.air(), "minecraft:air", Map.of(), -1, 0.9F, NativeBlockGeometry.EMPTY);
        }
    }

    private static NativeBlockSection[][] chunk(final Snapshot current, final int chunkX, final int chunkZ) {
        final long key = key(chunkX, chunkZ);
        // Direct-mapped cache slot from the low three bits of each chunk coordinate.
        final int slot = (chunkX & 7) | ((chunkZ & 7) << 3);
        // For chunk X -1 and Z 2 the slot is 7 | (2 << 3) = 23, so chunks eight apart on either
        // axis share one slot and evict each other.
        final LastChunk last = current.recent[slot];
        final int version = current.version;
        if (last != null && last.key == key && last.version == version) {
            return last.layers;
        }
        final NativeBlockSection[][] chunk = current.chunks.get(key);
        // An absent chunk is cached as null too, so repeated lookups in an unloaded chunk skip the
        // map until the version changes.
        current.recent[slot] = new LastChunk(key, chunk, version);
        return chunk;
    }

    private record LastChunk(long key, NativeBlockSection[][] layers, int version) {
    }

    /**
     * Called after Section, Update and Forget but not after Dictionary, since the cache holds only
     * chunk arrays.
     */
    private static void changed(final Snapshot current) {
        current.version++;
    }

    private static int sectionIndex(final NativeBlockIdentifiers.Reset world, final int y) {
        final long offset = (long) y - world.minY();
        // Returns -1 outside the world; with minY -64 and height 384, Y -64 maps to 0 and Y 319 to
        // 23, and the long math keeps extreme Y from overflowing.
        return offset < 0 || offset >= world.height() ? -1 : (int) (offset >> 4);
    }

    private static NativeBlockSection[][] copyLayers(final NativeBlockSection[][] source,
                                                      final int layer) {
        // Only the outer array and the changed layer are cloned; the other layer's array stays
        // shared with the old copy, which is safe because it is not written.
        final NativeBlockSection[][] result = source.clone();
        result[layer] = source[layer].clone();
        return result;
    }

    private static long key(final int x, final int z) {
        // Packs X into the high and Z into the low 32 bits, then multiplies by an odd constant;
        // odd multiplication is invertible modulo 2^64, so distinct chunks keep distinct keys
        // while their bits are spread.
        return ((long) x << 32 | z & 0xFFFFFFFFL) * 0x9E3779B97F4A7C15L;
    }
}
