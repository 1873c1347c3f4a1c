// Stand-in for the game's client class AbstractButton (plain).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        this.onPress(event);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!this.isActive() || !event.isSelection()) return false;
        // No click sound plays before onPress, unlike the game's button, which plays one.
        this.onPress(event);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput narration) {
    }

    protected void defaultButtonNarrationText(final NarrationElementOutput narration) {
    }

    public void setOverrideRenderHighlightedSprite(final java.util.function.Supplier<Boolean> override) {
    }
}
