// Stand-in for the game's class net.minecraft.world.entity.animal.equine.SkeletonHorse.
package net.minecraft.world.entity.animal.equine;

public class SkeletonHorse extends AbstractHorse {

}
