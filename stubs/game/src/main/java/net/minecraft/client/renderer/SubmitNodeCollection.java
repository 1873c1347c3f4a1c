// Stand-in for the game's client class SubmitNodeCollection (plain).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;
import net.minecraft.client.renderer.feature.phase.TranslucentFeatureRenderPhase;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

public class SubmitNodeCollection implements SubmitNodeCollector {
    private final TranslucentFeatureRenderPhase seeThrough = new TranslucentFeatureRenderPhase();
    private final TranslucentFeatureRenderPhase normal = new TranslucentFeatureRenderPhase();

    @Override
    public SubmitNodeCollector order(final int order) {
        return this;
    }

    @Override
    public <S> void submitModel(final Model<? super S> model, final S state, final PoseStack poses, final RenderType renderType, final int light, final int overlay, final int outlineColor) {
        this.submitModel(model, state, poses, renderType, light, overlay, -1, null, outlineColor);
    }

    @Override
    public <S> void submitModel(final Model<? super S> model, final S state, final PoseStack poses, final RenderType renderType, final int light, final int overlay, final int color, final @Nullable TextureAtlasSprite sprite, final int outlineColor) {
        // Runs setupAnim at once and stores nothing; the game queues the model for a later draw.
        model.setupAnim(state);
    }

    @Override
    public void submitModelPart(final ModelPart part, final PoseStack poses, final RenderType renderType, final int light, final int overlay, final @Nullable TextureAtlasSprite sprite) {
    }

    @Override
    public void submitItem(final PoseStack poses, final ItemDisplayContext displayContext, final int light, final int overlay, final int outlineColor, final ItemQuads quads, final RenderType renderType) {
    }

    @Override
    public void submitCustomGeometry(final PoseStack poses, final RenderType renderType, final CustomGeometryRenderer renderer) {
    }

    @Override
    public void submitMovingBlock(final PoseStack poses, final MovingBlockRenderState state, final int outlineColor) {
    }

    @Override
    public void submitNameTag(final PoseStack poses, final @Nullable Vec3 attachment, final int offset, final Component name, final boolean seeThrough, final int light, final CameraRenderState camera) {
        if (attachment == null) return;
        poses.pushPose();
        poses.translate(attachment.x, attachment.y + 0.5, attachment.z);
        poses.scale(0.025F, -0.025F, 0.025F);
        // Starts at x 0 with no turn toward the camera; the game centres the name and faces it to
        // the camera.
        final TextFeatureRenderer.Submit submit = nameTag(new Matrix4f(poses.last().pose()), 0.0F, offset, name.getVisualOrderText(), light, -1, 0, seeThrough ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL);
        this.submitNameTagPart(submit);
        poses.popPose();
    }

    private static TextFeatureRenderer.Submit nameTag(final Matrix4f pose, final float x, final float y, final FormattedCharSequence text, final int light, final int color, final int background, final Font.DisplayMode mode) {
        return new TextFeatureRenderer.Submit(pose, mode, light, new TextFeatureRenderer.Content.Text(x, y, text, color, background));
    }

    private void submitNameTagPart(final TextFeatureRenderer.Submit submit) {
        (submit.mode() == Font.DisplayMode.SEE_THROUGH ? this.seeThrough : this.normal).submit(submit);
    }

    @Override
    public void submitText(final PoseStack poses, final float x, final float y, final FormattedCharSequence text, final boolean dropShadow, final Font.DisplayMode mode, final int light, final int color, final int background, final int outlineColor) {
    }
}
