// Stand-in for the game's interface net.minecraft.world.entity.ItemOwner: what an item is rendered for.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface ItemOwner {
    Level level();

    Vec3 position();
}
