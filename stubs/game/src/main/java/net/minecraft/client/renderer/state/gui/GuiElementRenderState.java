// Stand-in for the game's client class GuiElementRenderState (plain).
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.jspecify.annotations.Nullable;

public interface GuiElementRenderState {
    @Nullable ScreenRectangle bounds();

    @Nullable ScreenRectangle scissorArea();
}
