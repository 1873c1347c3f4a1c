// Stand-in for the game's interface net.minecraft.world.level.CardinalLighting: the shade of each face.
package net.minecraft.world.level;

import net.minecraft.core.Direction;

public interface CardinalLighting {
    CardinalLighting DEFAULT = direction -> switch (direction) {
        case DOWN -> 0.5F;
        case UP -> 1.0F;
        case NORTH, SOUTH -> 0.8F;
        case WEST, EAST -> 0.6F;
    };

    float byFace(Direction direction);
}
