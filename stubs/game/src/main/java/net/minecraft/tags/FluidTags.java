// Stand-in for the game's class net.minecraft.tags.FluidTags.
package net.minecraft.tags;

public class FluidTags {

}
