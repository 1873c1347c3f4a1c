// Stand-in for the game's class net.minecraft.tags.BannerPatternTags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BannerPattern;

public final class BannerPatternTags {
    public static final TagKey<BannerPattern> NO_ITEM_REQUIRED = TagKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace("no_item_required"));

    private BannerPatternTags() {
    }
}
