// Stand-in for the game's class net.minecraft.world.entity.boss.enderdragon.EnderDragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob {
    public final DragonFlightHistory flightHistory = new DragonFlightHistory();
    public float oFlapTime;
    public float flapTime;
    public int dragonDeathTime;

    public EnderDragon(final EntityType<? extends EnderDragon> type, final Level level) {
        super(type, level);
    }
}
