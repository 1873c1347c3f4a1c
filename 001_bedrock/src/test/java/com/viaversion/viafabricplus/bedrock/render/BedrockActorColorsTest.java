package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class BedrockActorColorsTest {
    private static final int BASE = 0xFF101010;
    private static final int KEY = 0xFFE0E0E0;
    private static final int GOLD = 0xFFFFD700;

    private static BufferedImage image(final int... pixels) {
        final BufferedImage image = new BufferedImage(pixels.length, 1, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < pixels.length; x++) {
            image.setRGB(x, 0, pixels[x]);
        }
        return image;
    }

    /**
     * A trim reads its pattern and material from the item's user data; its pattern's key colors
     * take the material palette over the armor, and clear pattern pixels show the armor.
     */
    @Test
    void trimPatternIsRecoloredOverTheArmor() {
        final CompoundTag trim = new CompoundTag();
        trim.putString("Material", "gold");
        trim.putString("Pattern", "coast");
        final CompoundTag userData = new CompoundTag();
        userData.put("Trim", trim);
        final BedrockArmorTrims.Trim read = BedrockArmorTrims.read(userData);
        assertEquals(new BedrockArmorTrims.Trim("coast", "gold"), read);
        assertEquals(new BedrockArmorTrims.Layers("armor", "textures/trims/coast_leggings", "textures/trims/color_palettes/gold_darker",
                "textures/trims/color_palettes/trim_palette"), BedrockArmorTrims.layers("armor", read, true, true));

        final BufferedImage composed = BedrockArmorTrims.compose(image(BASE, BASE), image(0, KEY), image(KEY, 0xFF000000), image(GOLD, 0xFF000001));
        assertEquals(BASE, composed.getRGB(0, 0));
        assertEquals(GOLD, composed.getRGB(1, 0));
        assertNull(BedrockArmorTrims.compose(image(BASE, BASE), image(KEY), image(KEY), image(GOLD)));
    }

    /**
     * Layered actor tints multiply channel by channel and keep the surface's alpha; a tinted
     * image keeps its own alpha.
     */
    @Test
    void actorTintsMultiplyAndKeepTheSurfaceAlpha() {
        assertEquals(new BedrockActorTint(0.25f, 0.5f, 1.0f, 0.5f),
                BedrockActorTint.combine(new BedrockActorTint(0.5f, 1.0f, 1.0f, 1.0f), new BedrockActorTint(0.5f, 0.5f, 1.0f, 0.5f)));
        assertEquals(0x80804020, new BedrockActorTint(0.5f, 0.5f, 0.5f, 1.0f).apply(image(0x80FF8040)).getRGB(0, 0));
    }
}
