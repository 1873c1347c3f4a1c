// Stand-in for the game's class net.minecraft.world.inventory.EnchantmentMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class EnchantmentMenu extends AbstractContainerMenu {
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};
    private int enchantmentSeed;
    private int goldCount;

    public EnchantmentMenu(final int containerId) {
        super(containerId);
    }

    public int getEnchantmentSeed() {
        return this.enchantmentSeed;
    }

    public int getGoldCount() {
        return this.goldCount;
    }

    public void setData(final int enchantmentSeed, final int goldCount) {
        this.enchantmentSeed = enchantmentSeed;
        this.goldCount = goldCount;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        // Unlike the game, this never enchants and ignores the player's experience level and the
        // item slots.
        return id >= 0 && id < this.costs.length && this.costs[id] > 0 && (this.goldCount >= id + 1 || player.hasInfiniteMaterials());
    }
}
