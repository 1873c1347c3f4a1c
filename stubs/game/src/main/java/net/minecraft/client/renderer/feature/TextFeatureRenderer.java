// Stand-in for the game's client class TextFeatureRenderer (plain).
package net.minecraft.client.renderer.feature;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class TextFeatureRenderer {
    public record Submit(Matrix4f pose, Font.DisplayMode mode, int lightCoords, Content content) {
    }

    public sealed interface Content {
        record Text(float x, float y, FormattedCharSequence text, int color, int backgroundColor) implements Content {
        }

        record StandaloneBackground(float x0, float y0, float x1, float y1, int color) implements Content {
        }
    }
}
