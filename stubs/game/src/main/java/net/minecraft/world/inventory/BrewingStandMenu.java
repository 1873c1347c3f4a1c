// Stand-in for the game's class net.minecraft.world.inventory.BrewingStandMenu.
package net.minecraft.world.inventory;

public class BrewingStandMenu extends AbstractContainerMenu {
    public BrewingStandMenu(final int containerId) {
        super(containerId);
    }
}
