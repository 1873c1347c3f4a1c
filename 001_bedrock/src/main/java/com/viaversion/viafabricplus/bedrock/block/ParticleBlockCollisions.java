/*
 * Gathers the block collision shapes that touch a box, for use while a per-level scope opened by
 * begin is current; collect returns null when no scope matches the level. The walk covers the box
 * widened by one block on each side. Blocks inside that widened box are always checked. Blocks in
 * its outer layer are only checked when their state is flagged as able to reach past its own cell.
 * Those flags are cached per block state in this scope. Each chunk section's flagged positions are
 * kept as a 4096-bit set, which is stored on the section when it supports that and is reused while
 * the generation object is unchanged.
 */
package com.viaversion.viafabricplus.bedrock.block;

import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class ParticleBlockCollisions {
    /**
     * Bit flags per block state: LARGE marks a large collision shape, PISTON marks a moving
     * piston, and LARGE_CUSTOM marks states accepted by the extended-collision predicate.
     */
    private static final byte LARGE = 1, PISTON = 2, LARGE_CUSTOM = 4;
    /**
     * Shared empty bit set meaning "no flagged positions"; walk compares against it by reference.
     */
    private static final long[] NONE = new long[0];

    /**
     * Only one scope exists at a time; begin replaces it and end drops it.
     */
    @Nullable private static ParticleBlockCollisions current;

    private final Level level;
    /**
     * Both the predicate and the generation token are read once, when the scope is built, so the
     * whole scope uses one consistent view.
     */
    private final @Nullable Predicate<BlockState> extendedCollisions = BedrockCustomBlocks.extendedCollisions();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final Object generation = BedrockCustomBlocks.generation();
    /**
     * The default of -1 marks a state that has not been computed yet, since real flag values only
     * range from 0 to 7.
     */
    private final Reference2ByteOpenHashMap<BlockState> flags = new Reference2ByteOpenHashMap<>();
    private @Nullable BlockGetter chunk;
    /**
     * Caches the key of the last chunk looked up, so a walk that stays inside one chunk column
     * fetches that chunk only once.
     */
    private long chunkKey = Long.MIN_VALUE;

    private ParticleBlockCollisions(Level level) {
        this.level = level;
        flags.defaultReturnValue((byte) -1);
    }

    /**
     * A null level leaves no scope, so every collect call returns null until the next begin.
     */
    public static void begin(@Nullable Level level) {
        current = level == null ? null : new ParticleBlockCollisions(level);
    }
    public static void end() { current = null; }

    /**
     * Returns null when no scope is open or the scope belongs to another level; walk can also
     * return null.
     */
    public static @Nullable List<VoxelShape> collect(Level level, CollisionContext context, AABB box) {
        final var scope = current;
        return scope != null && scope.level == level ? scope.walk(context, box) : null;
    }

    private @Nullable List<VoxelShape> walk(CollisionContext context, AABB box) {
        // Each bound is widened by 1.0E-7 and then by one whole block. For example, a box from 0.2
        // to 0.8 on every axis gives the range -1 to 1, so 27 blocks are visited: one inner block,
        // 6 face blocks (edges 1), 12 edge blocks (edges 2) and 8 corners (edges 3).
        int minX = Mth.floor(box.minX - 1.0E-7) - 1, maxX = Mth.floor(box.maxX + 1.0E-7) + 1;
        int minY = Mth.floor(box.minY - 1.0E-7) - 1, maxY = Mth.floor(box.maxY + 1.0E-7) + 1;
        int minZ = Mth.floor(box.minZ - 1.0E-7) - 1, maxZ = Mth.floor(box.maxZ + 1.0E-7) + 1;
        List<VoxelShape> list = List.of();
        VoxelShape side = null;
        for (int blockZ = minZ; blockZ <= maxZ; blockZ++)
            for (int blockY = minY; blockY <= maxY; blockY++)
                for (int blockX = minX; blockX <= maxX; blockX++) {
                    // Number of axes on which this block lies in the outer layer of the widened box
                    final int edges = (blockX != minX && blockX != maxX ? 0 : 1) + (blockY != minY && blockY != maxY ? 0 : 1) + (blockZ != minZ && blockZ != maxZ ? 0 : 1);
                    // Only extended custom collisions can reach in from a corner cell, so corners
                    // are skipped when no predicate is set.
                    if (edges == 3 && extendedCollisions == null) continue;
                    final var getter = chunk(blockX >> 4, blockZ >> 4);
                    if (getter == null) continue;
                    if (edges != 0) {
                        final var large = section(getter, blockY);
                        // The getter is not a ChunkAccess, so no bit set can be made; the whole
                        // walk gives up and returns null.
                        if (large == null) return null;
                        // The layout is y, then z, then x, each 4 bits, the same as the order scan
                        // decodes. The long shift uses only the low 6 bits of index, so it picks
                        // the bit inside word index >> 6.
                        final int index = ((blockY & 15) << 8) | ((blockZ & 15) << 4) | (blockX & 15);
                        if (large == NONE || (large[index >> 6] & (1L << index)) == 0L) continue;
                    }
                    var state = getter.getBlockState(pos.set(blockX, blockY, blockZ));
                    if (edges != 0) {
                        byte flagBits = flags(state);
                        // An outer-layer block counts only if it is custom-large, or if it is a
                        // face block with a large shape, or an edge block that is a moving piston.
                        // Corners count only when custom-large.
                        if ((flagBits & LARGE_CUSTOM) == 0
                            && (edges == 3
                            || edges == 1 && (flagBits & LARGE) == 0
                            || edges == 2 && (flagBits & PISTON) == 0)) continue;
                    }
                    VoxelShape shape = context.getCollisionShape(state, level, pos);
                    // Full cubes are tested with a plain box overlap. Other shapes are moved into
                    // place and intersected with the box as a voxel shape.
                    if (shape == Shapes.block()) {
                        if (!box.intersects(blockX, blockY, blockZ, blockX + 1, blockY + 1, blockZ + 1)) continue;
                        shape = shape.move(pos);
                    } else {
                        shape = shape.move(pos);
                        if (shape.isEmpty()) continue;
                        // The box shape is created once per walk, and only when a non-full shape
                        // needs it.
                        if (side == null) side = Shapes.create(box);
                        if (!Shapes.joinIsNotEmpty(shape, side, BooleanOp.AND)) continue;
                    }
                    // The list is created only when the first shape is found. A walk that finds
                    // nothing returns the immutable List.of().
                    if (list.isEmpty()) list = new ArrayList<>(2);
                    list.add(shape);
                }
        return list;
    }

    /** Optional per-section store for the cached large-collision positions. */
    public interface Cache {
        @Nullable Cached viaFabricPlusBedrock$largeCollisions();
        void viaFabricPlusBedrock$largeCollisions(@Nullable Cached value);
    }

    /** Bit set of the section's positions with collision flags, valid for one generation. */
    public record Cached(Object generation, long[] positions) {}

    /**
     * Returns null when the getter is not a ChunkAccess. Returns NONE for a section index outside
     * the chunk. Otherwise returns the section's flagged-position bits.
     */
    private long @Nullable [] section(BlockGetter level, int y) {
        if (!(level instanceof final ChunkAccess chunk)) return null;
        final int index = chunk.getSectionIndexFromSectionY(y >> 4);
        if (index < 0 || index >= chunk.getSectionsCount()) return NONE;
        LevelChunkSection section = chunk.getSection(index);
        if (!(section instanceof final Cache cache)) return scan(section);
        Cached cached = cache.viaFabricPlusBedrock$largeCollisions();
        // The generation is compared by reference, so any new generation object makes the cached
        // bits stale and forces a rescan.
        if (cached != null && cached.generation() == generation) return cached.positions();
        long[] words = scan(section);
        cache.viaFabricPlusBedrock$largeCollisions(new Cached(generation, words));
        return words;
    }

    private long[] scan(LevelChunkSection section) {
        // Returns NONE early when the section is all air or its palette may not hold any flagged
        // state. Otherwise it builds 64 longs, which are 4096 bits.
        if (section.hasOnlyAir() || !section.maybeHas(state -> flags(state) != 0)) return NONE;
        long[] words = new long[64];
        // Decodes x from the low 4 bits, z from the next 4 and y from the high 4, matching the
        // index that walk builds.
        for (int index = 0; index < 4096; index++)
            if (flags(section.getBlockState(
                index & 15,
                index >> 8,
                (index >> 4) & 15
            )) != 0) words[index >> 6] |= 1L << index;
        return words;
    }

    private byte flags(BlockState state) {
        byte flags = this.flags.getByte(state);
        // A negative value can only be the -1 default, which means this state has not been
        // computed yet.
        if (flags < 0) {
            flags = (byte) ((state.hasLargeCollisionShape() ? LARGE : 0) | (state.is(Blocks.MOVING_PISTON) ? PISTON : 0));
            if (extendedCollisions != null && extendedCollisions.test(state)) flags |= LARGE_CUSTOM;
            this.flags.put(state, flags);
        }
        return flags;
    }

    private @Nullable BlockGetter chunk(int x, int z) {
        // Packs the chunk x into the high 32 bits and the chunk z into the low 32. The mask stops
        // a negative z from sign-extending over the x half.
        long key = (long) x << 32 | (z & 0xFFFF_FFFFL);
        if (key != chunkKey) {
            chunk = level.getChunkForCollisions(x, z);
            chunkKey = key;
        }
        return chunk;
    }
}
