// Stand-in for the game's class net.minecraft.world.inventory.HopperMenu.
package net.minecraft.world.inventory;

public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(final int containerId) {
        super(containerId);
    }
}
