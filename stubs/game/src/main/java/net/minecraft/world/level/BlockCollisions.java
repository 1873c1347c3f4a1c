// Stand-in for the game's class net.minecraft.world.level.BlockCollisions: the collision shapes of the blocks a box touches.
package net.minecraft.world.level;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Cursor3D;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCollisions implements Iterator<VoxelShape> {
    private final AABB box;
    private final CollisionContext context;
    private final Cursor3D cursor;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final Level level;
    private VoxelShape next;

    /**
     * Lacks the game's options to keep only suffocating blocks and to map each result.
     */
    public BlockCollisions(final Level level, final Entity entity, final AABB box) {
        this.level = level;
        this.box = box;
        this.context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        this.cursor = new Cursor3D(Mth.floor(box.minX - 1.0E-7) - 1, Mth.floor(box.minY - 1.0E-7) - 1, Mth.floor(box.minZ - 1.0E-7) - 1,
                Mth.floor(box.maxX + 1.0E-7) + 1, Mth.floor(box.maxY + 1.0E-7) + 1, Mth.floor(box.maxZ + 1.0E-7) + 1);
    }

    private BlockGetter getChunk(final int x, final int z) {
        return this.level.getChunkForCollisions(x >> 4, z >> 4);
    }

    protected VoxelShape computeNext() {
        while (this.cursor.advance()) {
            final int x = this.cursor.nextX();
            final int y = this.cursor.nextY();
            final int z = this.cursor.nextZ();
            final int type = this.cursor.getNextType();
            if (type == 3) continue;
            final BlockGetter chunk = getChunk(x, z);
            if (chunk == null) continue;
            this.pos.set(x, y, z);
            final BlockState state = chunk.getBlockState(this.pos);
            if (type == 1 && !state.hasLargeCollisionShape() || type == 2 && !state.is(net.minecraft.world.level.block.Blocks.MOVING_PISTON)) continue;
            final VoxelShape shape = this.context.getCollisionShape(state, this.level, this.pos);
            if (shape.isEmpty()) continue;
            final VoxelShape moved = shape.move(x, y, z);
            for (final AABB part : moved.toAabbs()) {
                if (part.intersects(this.box)) return moved;
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (this.next == null) this.next = computeNext();
        return this.next != null;
    }

    @Override
    public VoxelShape next() {
        if (!hasNext()) throw new NoSuchElementException();
        final VoxelShape result = this.next;
        this.next = null;
        return result;
    }

    static Iterable<VoxelShape> of(final Level level, final Entity entity, final AABB box) {
        return () -> new BlockCollisions(level, entity, box);
    }
}
