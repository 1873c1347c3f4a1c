// Stand-in for the game's class net.minecraft.world.entity.animal.feline.Cat.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cat extends AgeableMob {
    public Cat(final EntityType<? extends Cat> type, final Level level) {
        super(type, level);
    }
}
