// Stand-in for the game's class net.minecraft.world.entity.animal.equine.Mule.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Mule extends AbstractHorse {
    public Mule(final EntityType<? extends Mule> type, final Level level) {
        super(type, level);
    }
}
