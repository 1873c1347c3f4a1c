// Stand-in for the game's class net.minecraft.world.entity.animal.equine.Horse.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(final EntityType<? extends Horse> type, final Level level) {
        super(type, level);
    }
}
