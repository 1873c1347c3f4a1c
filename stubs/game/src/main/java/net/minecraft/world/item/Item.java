// Stand-in for the game's class net.minecraft.world.item.Item.
package net.minecraft.world.item;

public class Item {

}
