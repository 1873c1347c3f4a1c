// Stand-in for the game's class net.minecraft.world.item.Items.
package net.minecraft.world.item;

public class Items {

}
