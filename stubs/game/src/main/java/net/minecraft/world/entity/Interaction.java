// Stand-in for the game's class net.minecraft.world.entity.Interaction.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    public Interaction(final EntityType<? extends Interaction> type, final Level level) {
        super(type, level);
    }

    /**
     * Both read the type's size, not the game's synced data.
     */
    public float getWidth() {
        return getBbWidth();
    }

    public float getHeight() {
        return getBbHeight();
    }
}
