// Stand-in for the game's class net.minecraft.world.inventory.CartographyTableMenu.
package net.minecraft.world.inventory;

public class CartographyTableMenu extends AbstractContainerMenu {
    public CartographyTableMenu(final int containerId) {
        super(containerId);
    }
}
