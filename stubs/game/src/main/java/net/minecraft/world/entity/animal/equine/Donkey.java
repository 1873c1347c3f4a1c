// Stand-in for the game's class net.minecraft.world.entity.animal.equine.Donkey.
package net.minecraft.world.entity.animal.equine;

public class Donkey extends AbstractHorse {

}
