// Stand-in for the game's class net.minecraft.world.entity.decoration.ArmorStand.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(final EntityType<? extends ArmorStand> type, final Level level) {
        super(type, level);
    }

    /**
     * Always false here, unlike marker stands in-game.
     */
    public boolean isMarker() {
        return this.marker;
    }
}
