// Stand-in for the game's class net.minecraft.world.inventory.DispenserMenu.
package net.minecraft.world.inventory;

public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu(final int containerId) {
        super(containerId);
    }
}
