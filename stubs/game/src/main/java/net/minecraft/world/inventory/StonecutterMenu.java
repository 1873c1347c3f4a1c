// Stand-in for the game's class net.minecraft.world.inventory.StonecutterMenu.
package net.minecraft.world.inventory;

public class StonecutterMenu extends AbstractContainerMenu {

}
