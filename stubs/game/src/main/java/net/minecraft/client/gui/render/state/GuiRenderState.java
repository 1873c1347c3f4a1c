// Stand-in for the game's client class GuiRenderState (plain).
package net.minecraft.client.gui.render.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

public class GuiRenderState {
    private final List<List<GuiElementRenderState>> strata = new ArrayList<>(List.of(new ArrayList<>()));

    public void addGuiElement(final GuiElementRenderState element) {
        this.strata.getLast().add(element);
    }

    /**
     * Drops the item; the game queues it for drawing.
     */
    public void submitItem(final GuiItemRenderState item) {
    }

    public void nextStratum() {
        this.strata.add(new ArrayList<>());
    }

    public List<List<GuiElementRenderState>> strata() {
        return this.strata;
    }
}
