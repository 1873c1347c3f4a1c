// Stand-in for the game's client class GuiEntityRenderState (plain): only the entity's render state.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public record GuiEntityRenderState(EntityRenderState renderState) {
}
