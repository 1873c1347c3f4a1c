// Stand-in for the game's class net.minecraft.world.inventory.AnvilMenu.
package net.minecraft.world.inventory;

public class AnvilMenu extends AbstractContainerMenu {

}
