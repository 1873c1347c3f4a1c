// Stand-in for the game's class net.minecraft.world.inventory.SmithingMenu.
package net.minecraft.world.inventory;

public class SmithingMenu extends AbstractContainerMenu {
    public SmithingMenu(final int containerId) {
        super(containerId);
    }
}
