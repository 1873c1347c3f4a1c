// Stand-in for the game's client class TextRenderable (plain).
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;
import org.joml.Matrix4fc;

public interface TextRenderable {
    void render(Matrix4fc pose, VertexConsumer vertices, int light, boolean inverseDepth);

    RenderType renderType(Font.DisplayMode mode);

    GpuTextureView textureView();

    default RenderPipeline guiPipeline() {
        return RenderPipelines.GUI_TEXT;
    }

    interface Styled extends TextRenderable {
        Style style();

        float left();

        float top();

        float right();

        float bottom();

        default float activeLeft() {
            return this.left();
        }

        default float activeTop() {
            return this.top();
        }

        default float activeRight() {
            return this.right();
        }

        default float activeBottom() {
            return this.bottom();
        }
    }
}
