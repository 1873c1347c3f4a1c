// Stand-in for the game's class net.minecraft.world.inventory.BeaconMenu.
package net.minecraft.world.inventory;

public class BeaconMenu extends AbstractContainerMenu {

}
