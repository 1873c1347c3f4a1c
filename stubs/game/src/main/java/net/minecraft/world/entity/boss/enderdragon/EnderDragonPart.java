// Stand-in for the game's class net.minecraft.world.entity.boss.enderdragon.EnderDragonPart.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;

    public EnderDragonPart(final EnderDragon parentMob, final String name, final float width, final float height) {
        // Width and height are ignored here, unlike the game.
        super(parentMob.getType(), parentMob.level());
        this.parentMob = parentMob;
        this.name = name;
    }
}
