// Stand-in for the game's class net.minecraft.world.entity.animal.equine.ZombieHorse.
package net.minecraft.world.entity.animal.equine;

public class ZombieHorse extends AbstractHorse {

}
