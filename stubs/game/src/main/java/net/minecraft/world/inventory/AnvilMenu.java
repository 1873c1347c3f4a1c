// Stand-in for the game's class net.minecraft.world.inventory.AnvilMenu.
package net.minecraft.world.inventory;

public class AnvilMenu extends AbstractContainerMenu {
    private String itemName;
    private int cost;

    public AnvilMenu(final int containerId) {
        super(containerId);
    }

    public void createResult() {
        // Only the name sets the cost here, while the game also prices the input items.
        this.cost = this.itemName == null || this.itemName.isBlank() ? 0 : 1;
    }

    public boolean setItemName(final String name) {
        if (name == null || name.length() > 50 || name.equals(this.itemName)) return false;
        this.itemName = name;
        createResult();
        return true;
    }

    public int getCost() {
        return this.cost;
    }
}
