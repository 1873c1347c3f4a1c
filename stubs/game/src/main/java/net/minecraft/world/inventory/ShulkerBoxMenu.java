// Stand-in for the game's class net.minecraft.world.inventory.ShulkerBoxMenu.
package net.minecraft.world.inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(final int containerId) {
        super(containerId);
    }
}
