/*
 * Checks how BedrockSkinImages.javaHeadTexture moves a Bedrock head cube's texture into the Java
 * head layout. Each test paints a 64x64 skin, builds a one-bone geometry around a cube, and
 * inspects the returned image.
 */
package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.junit.jupiter.api.Test;

class BedrockSkinImagesTest {
    /**
     * Opaque red in ARGB, so a pixel read back equals it only if it was copied unchanged.
     */
    private static final int RED = 0xFFFF0000;

    /**
     * Wraps the given cube JSON in a 64x64 geometry with a single head bone pivoted at (0, 24, 0),
     * and returns the first model parsed.
     */
    private static BedrockGeometryModel head(final String cube) {
        return BedrockGeometryModel.fromJson("""
                {"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.test",
                "texture_width":64,"texture_height":64},"bones":[{"name":"head","pivot":[0,24,0],"cubes":[%s]}]}]}
                """.formatted(cube)).getFirst();
    }

    @Test
    void movesABoxUvHeadToTheJavaHeadLayout() {
        final BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // The front face of a box at (16, 32) starts at (24, 40).
        skin.setRGB(24, 40, RED);
        final BufferedImage head = BedrockSkinImages.javaHeadTexture(skin, head("{\"origin\":[-4,24,-4],\"size\":[8,8,8],\"uv\":[16,32]}"));
        // The red front pixel lands at (8, 8), the front of the Java head, and nothing is written
        // at (40, 8).
        assertEquals(RED, head.getRGB(8, 8));
        assertEquals(0, head.getRGB(40, 8));
    }

    @Test
    void keepsTheTopOfAPerFaceHeadUpright() {
        final BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        skin.setRGB(40, 40, RED);
        final BufferedImage head = BedrockSkinImages.javaHeadTexture(skin,
                head("{\"origin\":[-4,24,-4],\"size\":[8,8,8],\"uv\":{\"up\":{\"uv\":[40,40],\"uv_size\":[8,8]}}}"));
        // The up face starting at (40, 40) is placed at (8, 0) without flipping, so its first
        // pixel stays at the top-left.
        assertEquals(RED, head.getRGB(8, 0));
    }

    @Test
    void leavesARotatedHeadAlone() {
        final BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // A cube with a rotation is not remapped: the very same image object comes back.
        assertSame(skin, BedrockSkinImages.javaHeadTexture(skin,
                head("{\"origin\":[-4,24,-4],\"size\":[8,8,8],\"uv\":[16,32],\"rotation\":[0,45,0]}")));
    }
}
