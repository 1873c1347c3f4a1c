// Stand-in for the game's client class GlyphRenderState (plain): only the glyph's texture setup.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.render.TextureSetup;

public record GlyphRenderState(TextRenderable renderable) {
    public TextureSetup textureSetup() {
        return new TextureSetup(this.renderable.textureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }
}
