/*
 * Answers particle collision queries one block cell at a time, returning the world-space collision
 * boxes that reach into that cell. boxes first asks largeNearby whether any section within two
 * blocks may hold a block whose shape leaves its own cell. If not, only the cell's own block is
 * read. Otherwise a 5×5×5 neighbourhood is filtered by per-state flags and passed to add. Results,
 * per-section answers and the last chunk looked up are cached per instance, while the per-state
 * flag table is static and shared until BedrockCustomBlocks reports a new generation.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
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

/// Collision boxes of the level's blocks for particle collision, collected per
/// one-block cell; blocks with large shapes in the surrounding cells are included.
final class BedrockParticleTerrain implements BedrockParticleCollision.Terrain {
    /**
     * Upper bound on cached cells; once it is reached, further cells are still computed but no
     * longer stored.
     */
    private static final int MAX_CELLS = 4096;
    /**
     * Flag bits stored per block state by flags(); computed values stay within 0 to 7, so the
     * map's default of -1 marks a state not yet classified.
     */
    private static final byte LARGE = 1;
    private static final byte PISTON = 2;
    private static final byte LARGE_CUSTOM = 4;

    private final Level level;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final Long2ObjectOpenHashMap<List<BedrockParticleCollision.Box>> cells = new Long2ObjectOpenHashMap<>();
    private final Long2BooleanOpenHashMap sections = new Long2BooleanOpenHashMap();
    /**
     * Held weakly so the shared table does not keep an old generation object alive; once that
     * object is collected or replaced, the next constructor starts a fresh table.
     */
    private static WeakReference<Object> flagsGeneration = new WeakReference<>(null);
    private static Reference2ByteOpenHashMap<BlockState> sharedFlags;
    private final Reference2ByteOpenHashMap<BlockState> flags;
    private final Predicate<BlockState> extendedCollisions;
    private final boolean extendedCollision;
    /**
     * One-entry chunk cache; a null result for an unloaded chunk is cached too, so repeated
     * lookups in it skip the level.
     */
    private BlockGetter chunk;
    private long chunkKey = Long.MIN_VALUE;

    BedrockParticleTerrain(Level level) {
        this.level = level;
        Object generation = BedrockCustomBlocks.generation();
        // The flag table depends on which custom blocks exist, so it is rebuilt whenever the
        // generation object differs from the one it was built for.
        if (sharedFlags == null || flagsGeneration.get() != generation) {
            sharedFlags = new Reference2ByteOpenHashMap<>();
            sharedFlags.defaultReturnValue((byte) -1);
            flagsGeneration = new WeakReference<>(generation);
        }
        this.flags = sharedFlags;
        this.extendedCollisions = BedrockCustomBlocks.extendedCollisions();
        this.extendedCollision = extendedCollisions != null;
    }

    @Override
    public List<BedrockParticleCollision.Box> boxes(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        List<BedrockParticleCollision.Box> cached = cells.get(key);
        if (cached != null) return cached;

        List<BedrockParticleCollision.Box> boxes = new ArrayList<>();
        // Fast path: with no possibly-large block in any nearby section, only the queried block's
        // own shape can reach the cell.
        if (!largeNearby(x, y, z)) {
            BlockState state = state(x, y, z);
            if (state != null) add(boxes, state, x, y, z, x, y, z);
        } else for (int blockZ = z - 2; blockZ <= z + 2; blockZ++) {
            for (int blockY = y - 2; blockY <= y + 2; blockY++) {
                for (int blockX = x - 2; blockX <= x + 2; blockX++) {
                    // type counts the axes on which the neighbour sits at distance 2: 0 for the
                    // inner 3×3×3, 1 for face-adjacent outer cells, 2 for edges and 3 for corners;
                    // for example x=10, blockX=12 with equal y and z gives 1.
                    int type = (Math.abs(blockX - x) == 2 ? 1 : 0)
                        + (Math.abs(blockY - y) == 2 ? 1 : 0)
                        + (Math.abs(blockZ - z) == 2 ? 1 : 0);
                    // Corners are only read when custom extended collisions exist.
                    if (type == 3 && !extendedCollision) continue;
                    BlockState state = state(blockX, blockY, blockZ);
                    if (state == null) continue;
                    byte flags = flags(state);
                    // Outer cells survive only for blocks that may reach that far: any custom
                    // extended block anywhere, large shapes on faces and moving pistons on edges;
                    // corners need the custom flag.
                    if (type != 0 && (flags & LARGE_CUSTOM) == 0
                        && (type == 3 || type == 1 && (flags & LARGE) == 0 || type == 2 && (flags & PISTON) == 0)) {
                        continue;
                    }
                    // Inside the neighbourhood, blocks without a large flag other than the queried
                    // one are skipped because their shapes are taken to stay within their own
                    // cell.
                    if ((flags & (LARGE | LARGE_CUSTOM)) != 0 || (blockX == x && blockY == y && blockZ == z)) {
                        add(boxes, state, blockX, blockY, blockZ, x, y, z);
                    }
                }
            }
        }

        // The stored list is an unmodifiable copy, so every caller can share the cached instance
        // without altering it.
        List<BedrockParticleCollision.Box> result = List.copyOf(boxes);
        if (cells.size() < MAX_CELLS) cells.put(key, result);
        return result;
    }

    private void add(List<BedrockParticleCollision.Box> boxes, BlockState state,
                     int blockX, int blockY, int blockZ, int x, int y, int z) {
        VoxelShape shape = CollisionContext.empty().getCollisionShape(state, level, cursor.set(blockX, blockY, blockZ));
        // A neighbour's full cube never overlaps the queried cell, so only the cell's own full
        // cube is added, as one unit box without converting the shape.
        if (shape == Shapes.block()) {
            if (blockX == x && blockY == y && blockZ == z) {
                boxes.add(new BedrockParticleCollision.Box(x, y, z, x + 1, y + 1, z + 1));
            }
            return;
        }
        VoxelShape moved = shape.move(blockX, blockY, blockZ);
        if (moved.isEmpty()) return;
        // Only shapes reaching into the queried cell contribute their boxes.
        VoxelShape particle = Shapes.create(new AABB(x, y, z, x + 1.0, y + 1.0, z + 1.0));
        if (!Shapes.joinIsNotEmpty(moved, particle, BooleanOp.AND)) return;
        // All boxes of an overlapping shape are added unclipped, so some may extend beyond the
        // queried cell.
        for (AABB box : moved.toAabbs()) {
            boxes.add(new BedrockParticleCollision.Box((float) box.minX, (float) box.minY, (float) box.minZ,
                (float) box.maxX, (float) box.maxY, (float) box.maxZ));
        }
    }

    private boolean largeNearby(int x, int y, int z) {
        // Shifting by 4 floors to section coordinates, negatives included: x=17 scans sections 0
        // and 1, and x=-1 starts at -1. Each section's answer is cached, so it is inspected at
        // most once per instance.
        for (int sectionX = (x - 2) >> 4; sectionX <= (x + 2) >> 4; sectionX++) {
            for (int sectionZ = (z - 2) >> 4; sectionZ <= (z + 2) >> 4; sectionZ++) {
                for (int sectionY = (y - 2) >> 4; sectionY <= (y + 2) >> 4; sectionY++) {
                    long key = SectionPos.asLong(sectionX, sectionY, sectionZ);
                    boolean large;
                    if (sections.containsKey(key)) large = sections.get(key);
                    else {
                        large = sectionMayHoldLarge(sectionX, sectionY, sectionZ);
                        sections.put(key, large);
                    }
                    if (large) return true;
                }
            }
        }
        return false;
    }

    private boolean sectionMayHoldLarge(int sectionX, int sectionY, int sectionZ) {
        BlockGetter getter = chunk(sectionX, sectionZ);
        // Unloaded chunks count as holding nothing.
        if (getter == null) return false;
        if (getter instanceof ChunkAccess chunk) {
            int index = chunk.getSectionIndexFromSectionY(sectionY);
            // Sections outside the level's height range hold no blocks.
            if (index < 0 || index >= chunk.getSectionsCount()) return false;
            LevelChunkSection section = chunk.getSection(index);
            // maybeHas may report states that are not actually placed, so true only means a large
            // block is possible; false lets boxes take the fast path.
            return !section.hasOnlyAir() && section.maybeHas(state -> (flags(state) & (LARGE | LARGE_CUSTOM)) != 0);
        }
        // Getters that are not ChunkAccess cannot be inspected per section and are treated as
        // possibly holding large blocks.
        return true;
    }

    private BlockState state(int x, int y, int z) {
        BlockGetter chunk = chunk(x >> 4, z >> 4);
        // The shared cursor is reused, so the position handed to getBlockState is valid only until
        // the next lookup.
        return chunk == null ? null : chunk.getBlockState(cursor.set(x, y, z));
    }

    private BlockGetter chunk(int chunkX, int chunkZ) {
        // Packs chunk X into the high 32 bits and chunk Z into the low 32; the mask stops a
        // negative Z from sign-extending over X.
        long key = (long) chunkX << 32 | chunkZ & 0xFFFF_FFFFL;
        if (key != chunkKey) {
            chunk = level.getChunkForCollisions(chunkX, chunkZ);
            chunkKey = key;
        }
        return chunk;
    }

    private byte flags(BlockState state) {
        byte flags = this.flags.getByte(state);
        if (flags >= 0) return flags;
        // A new state is classified once and stored in the shared table for every instance of the
        // same generation.
        flags = (byte) ((state.hasLargeCollisionShape() ? LARGE : 0)
            | (state.is(Blocks.MOVING_PISTON) ? PISTON : 0));
        if (extendedCollision && extendedCollisions.test(state)) flags |= LARGE_CUSTOM;
        this.flags.put(state, flags);
        return flags;
    }
}
