// Stand-in for the game's class net.minecraft.world.entity.animal.equine.Llama.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Llama extends AbstractHorse {
    public Llama(final EntityType<? extends Llama> type, final Level level) {
        super(type, level);
    }
}
