// Stand-in for the game's class net.minecraft.world.inventory.GrindstoneMenu.
package net.minecraft.world.inventory;

public class GrindstoneMenu extends AbstractContainerMenu {
    public GrindstoneMenu(final int containerId) {
        super(containerId);
    }
}
