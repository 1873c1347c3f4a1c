// Stand-in for the game's class net.minecraft.world.inventory.ChestMenu.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {

}
