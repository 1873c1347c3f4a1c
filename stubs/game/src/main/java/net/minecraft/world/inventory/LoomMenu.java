// Stand-in for the game's class net.minecraft.world.inventory.LoomMenu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BannerPattern;

/**
 * Unlike the game's menu, which also sets up the result slot for the chosen pattern,
 * clickMenuButton here only records the index.
 */
public class LoomMenu extends AbstractContainerMenu {
    private final Slot patternSlot = new Slot(2, 13, 26);
    private final Slot resultSlot = new Slot(3, 143, 57);
    private final List<Holder<BannerPattern>> selectablePatterns = new ArrayList<>();
    private int selectedBannerPatternIndex = -1;

    public LoomMenu(final int containerId) {
        super(containerId);
    }

    public Slot getPatternSlot() {
        return this.patternSlot;
    }

    public Slot getResultSlot() {
        return this.resultSlot;
    }

    public List<Holder<BannerPattern>> getSelectablePatterns() {
        return this.selectablePatterns;
    }

    public int getSelectedBannerPatternIndex() {
        return this.selectedBannerPatternIndex;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        if (id < 0 || id >= this.selectablePatterns.size()) return false;
        this.selectedBannerPatternIndex = id;
        return true;
    }
}
