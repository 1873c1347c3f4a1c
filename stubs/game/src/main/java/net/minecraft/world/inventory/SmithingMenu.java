// Stand-in for the game's class net.minecraft.world.inventory.SmithingMenu.
package net.minecraft.world.inventory;

public class SmithingMenu extends AbstractContainerMenu {

}
