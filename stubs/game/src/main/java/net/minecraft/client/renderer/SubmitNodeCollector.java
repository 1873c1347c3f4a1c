// Stand-in for the game's client class SubmitNodeCollector (plain).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Declares only some of the game's submit methods; the game's collector also has ones for shadows,
 * flames, leashes and blocks.
 */
public interface SubmitNodeCollector {
    SubmitNodeCollector order(int order);

    <S> void submitModel(Model<? super S> model, S state, PoseStack poses, RenderType renderType, int light, int overlay, int outlineColor);

    <S> void submitModel(Model<? super S> model, S state, PoseStack poses, RenderType renderType, int light, int overlay, int color, @Nullable TextureAtlasSprite sprite, int outlineColor);

    void submitModelPart(ModelPart part, PoseStack poses, RenderType renderType, int light, int overlay, @Nullable TextureAtlasSprite sprite);

    void submitCustomGeometry(PoseStack poses, RenderType renderType, CustomGeometryRenderer renderer);

    void submitItem(PoseStack poses, ItemDisplayContext displayContext, int light, int overlay, int outlineColor, ItemQuads quads, RenderType renderType);

    void submitMovingBlock(PoseStack poses, MovingBlockRenderState state, int outlineColor);

    void submitNameTag(PoseStack poses, @Nullable Vec3 attachment, int offset, Component name, boolean seeThrough, int light, CameraRenderState camera);

    void submitText(PoseStack poses, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int color, int background, int outlineColor);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertices);
    }
}
