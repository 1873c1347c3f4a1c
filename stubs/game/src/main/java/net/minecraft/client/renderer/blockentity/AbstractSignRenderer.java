// Stand-in for the game's client class AbstractSignRenderer (plain).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.SignText;

public abstract class AbstractSignRenderer {
    private final Font font;

    protected AbstractSignRenderer(final Font font) {
        this.font = font;
    }

    protected void submitSignTexts(final SignRenderState state, final PoseStack poses, final SubmitNodeCollector nodes) {
        if (state.frontText != null) this.submitSignText(state, poses, nodes, state.frontText);
        if (state.backText != null) this.submitSignText(state, poses, nodes, state.backText);
    }

    private void submitSignText(final SignRenderState state, final PoseStack poses, final SubmitNodeCollector nodes, final SignText text) {
        final FormattedCharSequence[] lines = text.getRenderMessages(state.isTextFilteringEnabled, Component::getVisualOrderText);
        final int center = 4 * state.textLineHeight / 2;
        for (int i = 0; i < lines.length; i++) {
            final float x = -this.font.width(lines[i]) / 2.0F;
            // Draws black text in one pose for both sides; the game uses the dye colour, glowing
            // outlines and turns the back text around.
            nodes.submitText(poses, x, i * state.textLineHeight - center, lines[i], false, Font.DisplayMode.POLYGON_OFFSET, state.lightCoords, 0xFF000000, 0, 0);
        }
    }
}
