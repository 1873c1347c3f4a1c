// Stand-in for the game's client class GuiSkinRenderState (plain): only the model and its texture.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.resources.Identifier;

public record GuiSkinRenderState(PlayerModel playerModel, Identifier texture) {
}
