/*
 * Checks that a scoreboard title naming a UI texture turns into a title image, and how the card is
 * laid out around that image. The test serves a 32x16 PNG from a one-file pack through the
 * client's resource manager, and resets the manager in finally.
 */
package com.viaversion.viafabricplus.bedrock.render.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import org.junit.jupiter.api.Test;

class BedrockScoreboardImagesTest {

    /**
     * A title naming a 32x16 server UI texture becomes a 32x16 title image, which the card centers
     * over rows one text line apart; a plain title has no image.
     */
    @Test
    void titleNamingAServerTextureLaysOutTheCard() throws IOException {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        // The identifier comes from the same textureId mapping the title lookup uses, so the pack
        // path and the lookup agree.
        final Identifier id = Identifier.parse(JsonUiProgram.textureId("textures/ui/sidebar_logo"));
        // Only the exact asset path of that identifier returns bytes; any other path gives null.
        final PackResources pack = TranslatorJoins.pack(path -> path.equals("assets/" + id.getNamespace() + "/" + id.getPath()) ? png.toByteArray() : null);
        Minecraft.getInstance().setResourceManager(() -> Stream.of(pack));
        try {
            assertTitleImage(id);
        } finally {
            Minecraft.getInstance().setResourceManager(null);
        }
    }

    private static void assertTitleImage(final Identifier id) {
        // A title that names no texture yields no image.
        assertNull(BedrockScoreboardImages.image(Component.literal("Kills")));
        final BedrockScoreboardImages.Image image = BedrockScoreboardImages.image(Component.literal("textures/ui/sidebar_logo"));
        assertEquals(id, image.texture());
        assertEquals(32, image.width());
        assertEquals(16, image.height());

        // 240 high, a 16-pixel header and 3 rows of 9: (240 - 16 - 27) / 2 = 98.
        final BedrockScoreboardRenderer.Layout layout = BedrockScoreboardRenderer.layout(320, 240, 60, 3, image);
        assertEquals(98, layout.headerTop());
        // The rows start below the 16-pixel header: 98 + 16 = 114.
        assertEquals(114, layout.rowTop());
        // Three rows of 9 pixels end at 114 + 27 = 141.
        assertEquals(141, layout.bottom());
        assertEquals(257 + 14, layout.imageX());
    }
}
