// Stand-in for the game's client class Sheets (plain).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BannerPattern;

/**
 * Holds only banner and item entries; the game's class has many more, for chests, signs and beds
 * among others.
 */
public final class Sheets {
    public static final Identifier BANNER_SHEET = Identifier.withDefaultNamespace("textures/atlas/banner_patterns.png");
    public static final SpriteId BANNER_BASE = new SpriteId(BANNER_SHEET, Identifier.withDefaultNamespace("entity/banner/base"));
    private static final RenderType CUTOUT_ITEM_SHEET = RenderTypes.entityCutout(TextureAtlas.LOCATION_ITEMS);
    private static final RenderType CUTOUT_ITEM_GLINT_SHEET = RenderTypes.entityTranslucent(TextureAtlas.LOCATION_ITEMS);

    private Sheets() {
    }

    public static RenderType cutoutItemSheet() {
        return CUTOUT_ITEM_SHEET;
    }

    public static RenderType cutoutItemGlintSheet() {
        return CUTOUT_ITEM_GLINT_SHEET;
    }

    public static SpriteId getBannerSprite(final Holder<BannerPattern> pattern) {
        return new SpriteId(BANNER_SHEET, pattern.value().assetId().withPrefix("entity/banner/"));
    }
}
