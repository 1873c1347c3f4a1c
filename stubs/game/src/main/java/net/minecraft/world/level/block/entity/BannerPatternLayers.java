// Stand-in for the game's record net.minecraft.world.level.block.entity.BannerPatternLayers.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
    }

    public static class Builder {
        private final java.util.List<Layer> layers = new java.util.ArrayList<>();

        public Builder add(final Holder<BannerPattern> pattern, final DyeColor color) {
            this.layers.add(new Layer(pattern, color));
            return this;
        }

        public BannerPatternLayers build() {
            return new BannerPatternLayers(List.copyOf(this.layers));
        }
    }
}
