// Stand-in for the game's class net.minecraft.world.inventory.LoomMenu.
package net.minecraft.world.inventory;

public class LoomMenu extends AbstractContainerMenu {

}
