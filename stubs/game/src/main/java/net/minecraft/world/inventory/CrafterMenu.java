// Stand-in for the game's class net.minecraft.world.inventory.CrafterMenu.
package net.minecraft.world.inventory;

public class CrafterMenu extends AbstractContainerMenu {
    private final boolean[] disabled = new boolean[9];
    private boolean powered;

    public CrafterMenu(final int containerId) {
        super(containerId);
    }

    public void setSlotState(final int slot, final boolean enabled) {
        this.disabled[slot] = !enabled;
    }

    public boolean isSlotDisabled(final int slot) {
        return slot >= 0 && slot < 9 && this.disabled[slot];
    }

    /**
     * Always false here; the game reads synced power state.
     */
    public boolean isPowered() {
        return this.powered;
    }
}
