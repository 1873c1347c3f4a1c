// Stand-in for the game's interface net.minecraft.world.phys.shapes.CollisionContext.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface CollisionContext {
    static CollisionContext empty() {
        return () -> null;
    }

    static CollisionContext of(final Entity entity) {
        return () -> entity;
    }

    Entity getEntity();

    default VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return state.getCollisionShape(level, pos, this);
    }
}
