// Stand-in for the game's class net.minecraft.world.entity.EntityTypes: the entity types 001 names.
package net.minecraft.world.entity;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class EntityTypes {
    /**
     * Eye height: 0.85 × height here, 1.7775 in the game.
     */
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", EntityDimensions.scalable(0.5F, 1.975F));
    public static final EntityType<EnderDragon> ENDER_DRAGON = new EntityType<>("ender_dragon", EntityDimensions.scalable(16.0F, 8.0F));

    private EntityTypes() {
    }
}
