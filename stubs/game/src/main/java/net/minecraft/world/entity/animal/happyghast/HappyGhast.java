// Stand-in for the game's class net.minecraft.world.entity.animal.happyghast.HappyGhast.
package net.minecraft.world.entity.animal.happyghast;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HappyGhast extends AgeableMob {
    public HappyGhast(final EntityType<? extends HappyGhast> type, final Level level) {
        super(type, level);
    }
}
