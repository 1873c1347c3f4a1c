// Stand-in for the game's class net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

public class ItemStack {

}
