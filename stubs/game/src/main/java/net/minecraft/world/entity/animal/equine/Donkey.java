// Stand-in for the game's class net.minecraft.world.entity.animal.equine.Donkey.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Donkey extends AbstractHorse {
    public Donkey(final EntityType<? extends Donkey> type, final Level level) {
        super(type, level);
    }
}
