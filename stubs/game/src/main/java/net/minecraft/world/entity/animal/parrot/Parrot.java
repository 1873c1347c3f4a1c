// Stand-in for the game's class net.minecraft.world.entity.animal.parrot.Parrot.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Parrot extends AgeableMob {
    public float flap;
    public float flapSpeed;

    public Parrot(final EntityType<? extends Parrot> type, final Level level) {
        super(type, level);
    }
}
