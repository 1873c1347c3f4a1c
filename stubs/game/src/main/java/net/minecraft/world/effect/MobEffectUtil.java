// Stand-in for the game's class net.minecraft.world.effect.MobEffectUtil.
package net.minecraft.world.effect;

public class MobEffectUtil {

}
