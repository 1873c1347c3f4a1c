// Stand-in for the game's class net.minecraft.world.entity.animal.equine.Llama.
package net.minecraft.world.entity.animal.equine;

public class Llama extends AbstractHorse {

}
