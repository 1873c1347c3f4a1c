// Stand-in for the game's class net.minecraft.world.inventory.CrafterMenu.
package net.minecraft.world.inventory;

public class CrafterMenu extends AbstractContainerMenu {

}
