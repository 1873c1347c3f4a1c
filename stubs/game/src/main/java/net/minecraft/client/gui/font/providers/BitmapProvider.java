// Stand-in for the game's client class BitmapProvider (plain).
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import it.unimi.dsi.fastutil.ints.IntSet;
import java.io.IOException;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class BitmapProvider {
    public static final class Definition {
        private final Identifier file;
        private final int height;
        private final int ascent;
        private final int[][] codepointGrid;

        public Definition(final Identifier file, final int height, final int ascent, final int[][] codepointGrid) {
            this.file = file;
            this.height = height;
            this.ascent = ascent;
            this.codepointGrid = codepointGrid;
        }

        public GlyphProvider load(final ResourceManager resources) throws IOException {
            // Reads no image; unlike the game, the provider returned here has no glyphs.
            return IntSet::of;
        }
    }
}
