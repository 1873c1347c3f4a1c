// Stand-in for the game's class net.minecraft.world.item.BannerItem.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BannerItem extends BlockItem {
    private final DyeColor color;

    public BannerItem(final Block block, final DyeColor color, final Properties properties) {
        super(block, properties);
        this.color = color;
    }

    /**
     * The color is stored here, whereas the game's banner item asks its banner block for it.
     */
    public DyeColor getColor() {
        return this.color;
    }
}
