// Stand-in for the game's class net.minecraft.world.entity.boss.enderdragon.EnderDragonPart.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;

public class EnderDragonPart extends Entity {

}
