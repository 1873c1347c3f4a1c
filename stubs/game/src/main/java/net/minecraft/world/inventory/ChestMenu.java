// Stand-in for the game's class net.minecraft.world.inventory.ChestMenu.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final int containerRows;

    public ChestMenu(final int containerId, final int containerRows) {
        super(containerId);
        this.containerRows = containerRows;
    }

    public int getRowCount() {
        return this.containerRows;
    }
}
