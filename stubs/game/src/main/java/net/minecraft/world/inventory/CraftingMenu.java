// Stand-in for the game's class net.minecraft.world.inventory.CraftingMenu.
package net.minecraft.world.inventory;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(final int containerId) {
        super(containerId);
    }
}
