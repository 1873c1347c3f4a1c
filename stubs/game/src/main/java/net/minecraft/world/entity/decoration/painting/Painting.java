// Stand-in for the game's class net.minecraft.world.entity.decoration.painting.Painting.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.level.Level;

public class Painting extends BlockAttachedEntity {
    private Direction direction = Direction.SOUTH;

    public Painting(final EntityType<? extends Painting> type, final Level level) {
        super(type, level);
    }

    /**
     * Always SOUTH here; game paintings face any horizontal way.
     */
    @Override
    public Direction getDirection() {
        return this.direction;
    }
}
