package com.viaversion.viafabricplus.bedrock.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/**
 * The banner a shield stack carries: its base colour and pattern layers.
 */
public final class BedrockShieldPatterns {
    private static final Map<Key, Appearance> APPEARANCES = new ConcurrentHashMap<>();

    private BedrockShieldPatterns() {
    }

    public static Appearance get(final ItemStack stack) {
        final BannerPatternLayers layers = stack.get(DataComponents.BANNER_PATTERNS);
        final Key key = new Key(stack.get(DataComponents.BASE_COLOR), layers == null ? List.of() : layers.layers());
        return APPEARANCES.computeIfAbsent(key, value -> new Appearance(value.base, value.layers));
    }

    public static void clear() {
        APPEARANCES.clear();
    }

    private record Key(DyeColor base, List<BannerPatternLayers.Layer> layers) {
    }

    /**
     * A null base means the stack has no banner; an unpatterned shield draws no pattern.
     */
    public record Appearance(DyeColor base, List<BannerPatternLayers.Layer> layers) {
        public boolean patterned() {
            return base != null || !layers.isEmpty();
        }

        /**
         * The base in its dye (white when only patterns are set) and the first six patterns; null
         * when there is nothing to draw or the atlas lacks one of them.
         */
        public BedrockActorPattern draw(final BedrockShieldAtlas atlas) {
            if (!patterned()) return null;
            final List<BedrockActorPattern.Layer> result = new ArrayList<>();
            result.add(atlas.layer(BedrockShieldAtlas.BASE, (base == null ? DyeColor.WHITE : base).getTextureDiffuseColor()));
            for (final BannerPatternLayers.Layer layer : layers.subList(0, Math.min(layers.size(), BedrockActorPattern.MAX_LAYERS - 1))) {
                result.add(atlas.layer(layer.pattern().value().assetId().getPath(), layer.color().getTextureDiffuseColor()));
            }
            return result.contains(null) ? null : new BedrockActorPattern(result);
        }
    }
}
