// Stand-in for the game's class net.minecraft.world.item.crafting.display.SlotDisplayContext.
package net.minecraft.world.item.crafting.display;

public class SlotDisplayContext {

}
