// Stand-in for the game's class net.minecraft.world.entity.animal.equine.Mule.
package net.minecraft.world.entity.animal.equine;

public class Mule extends AbstractHorse {

}
