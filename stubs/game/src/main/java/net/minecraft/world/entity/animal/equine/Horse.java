// Stand-in for the game's class net.minecraft.world.entity.animal.equine.Horse.
package net.minecraft.world.entity.animal.equine;

public class Horse extends AbstractHorse {

}
