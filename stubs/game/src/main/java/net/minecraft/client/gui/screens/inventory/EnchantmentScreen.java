// Stand-in for the game's client class EnchantmentScreen (plain).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.EnchantmentMenu;

public class EnchantmentScreen extends AbstractContainerScreen<EnchantmentMenu> {
    public float flip;
    public float oFlip;
    public float open;
    public float oOpen;

    public EnchantmentScreen(final EnchantmentMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
    }

    /**
     * Only moves the book toward open; the game also closes it and animates flipping.
     */
    public void tickBook() {
        this.oFlip = this.flip;
        this.oOpen = this.open;
        this.open = Math.min(1.0F, this.open + 0.2F);
    }
}
