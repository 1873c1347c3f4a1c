// Stand-in for the game's class net.minecraft.world.entity.animal.equine.ZombieHorse.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombieHorse extends AbstractHorse {
    public ZombieHorse(final EntityType<? extends ZombieHorse> type, final Level level) {
        super(type, level);
    }
}
