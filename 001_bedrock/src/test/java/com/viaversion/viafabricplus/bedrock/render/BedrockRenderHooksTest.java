/*
 * Builds a skin whose geometry is a single tail bone, opens a preview for it and checks that the
 * preview model is drawn with that geometry while the preview is open. After the
 * try-with-resources closes the preview, the same texture no longer yields a preview model.
 */
package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.minecraft.client.model.Model;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the render hooks draw with: the skin screens' preview model.
 */
class BedrockRenderHooksTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs once before the test, ahead of any skin handling.
        TranslatorJoins.start();
    }

    /**
     * A skin screen's preview is drawn with the skin's own geometry while it is open, and the game's
     * model again once it is closed.
     */
    @Test
    void skinPreviewIsDrawnWithItsGeometry() throws Exception {
        // The skin's resource patch names geometry.test as its default, and the geometry text
        // defines exactly that identifier.
        final SkinData skin = new SkinData("Custom", "{\"geometry\":{\"default\":\"geometry.test\"}}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB),
                List.of(), null, """
                {"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.test","texture_width":64,"texture_height":64},
                "bones":[{"name":"tail","pivot":[0,12,0],"cubes":[{"origin":[-1,10,0],"size":[2,2,6],"uv":[0,0]}]}]}]}
                """, "1.0.0", "", false, false, false, true, "", "Custom#1", "wide", "#0", List.of(), List.of(), false, "playfab", "");
        final Identifier texture;
        // Closing the preview at the end of this block is the step the final assertion depends on.
        try (BedrockPlayerSkins.Preview preview = BedrockPlayerSkins.preview(skin)) {
            // The texture path is held outside the block so the model can be looked up again after
            // closing.
            texture = preview.skin().body().texturePath();
            final Model.Simple model = BedrockPlayerSkins.previewModel(texture);
            assertNotNull(model);
            // More than one part means the skin's bones were added beneath the root.
            assertTrue(model.root().getAllParts().size() > 1);
            assertTrue(BedrockPlayerSkins.previewSurfaces(texture).isEmpty());
        }
        // After closing, the lookup by the same texture path returns null.
        assertNull(BedrockPlayerSkins.previewModel(texture));
    }
}
