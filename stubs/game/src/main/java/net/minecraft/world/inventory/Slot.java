// Stand-in for the game's class net.minecraft.world.inventory.Slot.
package net.minecraft.world.inventory;

public class Slot {

}
