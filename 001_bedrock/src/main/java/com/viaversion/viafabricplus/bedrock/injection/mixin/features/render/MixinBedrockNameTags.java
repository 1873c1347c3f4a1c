/*
 * Reshapes name-tag submission for Bedrock styling. A method wrapper splits the name into rows
 * with BedrockNameTags.layout and calls the vanilla submit once per row. Two operation wrappers
 * inside that submit recentre x, rescale the pose, and recolour or capture each row's background.
 * Multi-row tags take two passes coordinated by flags in BedrockNameTags. First, a capture pass
 * records each row's background and emits empty text, after which one combined background is
 * submitted. Then a suppressed pass draws the rows with no backgrounds of their own. Both flags
 * are cleared in finally blocks, so an exception cannot leave later tags capturing or suppressed.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockNameTagAnchors;
import com.viaversion.viafabricplus.bedrock.render.BedrockNameTags;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;
import net.minecraft.client.renderer.feature.phase.TranslucentFeatureRenderPhase;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SubmitNodeCollection.class)
public abstract class MixinBedrockNameTags {
    @Shadow
    @Final
    private TranslucentFeatureRenderPhase seeThrough;

    /**
     * Shadow stub: Mixin binds calls to the target's own method, so this body never runs.
     */
    @Shadow
    private void submitNameTagPart(final TextFeatureRenderer.Submit submit) {
        throw new AssertionError();
    }

    @WrapOperation(
        method = "submitNameTag",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/SubmitNodeCollection;nameTag(Lorg/joml/Matrix4f;FFLnet/minecraft/util/FormattedCharSequence;IIILnet/minecraft/client/gui/Font$DisplayMode;)Lnet/minecraft/client/renderer/feature/TextFeatureRenderer$Submit;"
        )
    )
    private TextFeatureRenderer.Submit submitNativeNamePart(
        final Matrix4f pose,
        final float x,
        final float y,
        final FormattedCharSequence name,
        final int light,
        final int color,
        final int background,
        final Font.DisplayMode mode,
        final Operation<TextFeatureRenderer.Submit> original,
        @Local(argsOnly = true) final boolean seeThrough
    ) {
        // Centring depends only on styling. Capture and suppression depend only on the flags that
        // renderServerNameLines switches on.
        final boolean nativeContext = BedrockNameTagAnchors.styled(ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST));
        final float left = nativeContext ? BedrockNameTags.centerX(x) : x;
        if (BedrockNameTags.capturing()) {
            // A row with a zero background adds no part, so parts can end up empty and the shared
            // box is then skipped.
            if (background != 0) {
                BedrockNameTags.capture(new BedrockNameTags.Part(
                    new Matrix4f(pose), left, y, Minecraft.getInstance().font.width(name),
                    background, mode, light
                ));
            }
            // The vanilla submit still runs, but with empty text and zero colour and background,
            // so nothing visible is drawn for this row.
            return original.call(pose, left, y, FormattedCharSequence.EMPTY, light, 0, 0, mode);
        }
        // Outside capture, the foreground colour comes from BedrockNameTags, and the background is
        // zeroed during the text pass so only the shared box shows.
        return original.call(
            pose, left, y, name, light,
            BedrockNameTags.foregroundColor(nativeContext, seeThrough, mode, color),
            BedrockNameTags.suppressing() ? 0 : background, mode
        );
    }

    @WrapOperation(
        method = "submitNameTag",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V")
    )
    private void scaleNativeName(final PoseStack poses, final float x, final float y, final float z, final Operation<Void> original) {
        if (BedrockNameTagAnchors.styled(ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST))) {
            // One magnitude from pixelScale(1F) replaces all three vanilla arguments, with y
            // negated.
            final float scale = BedrockNameTags.pixelScale(1F);
            original.call(poses, scale, -scale, scale);
        } else {
            original.call(poses, x, y, z);
        }
    }

    @WrapMethod(method = "submitNameTag")
    private void renderServerNameLines(
        final PoseStack poses,
        final @Nullable Vec3 attachment,
        final int offset,
        final Component name,
        final boolean seeThrough,
        final int light,
        final CameraRenderState camera,
        final Operation<Void> original
    ) {
        // When disabled, the whole name goes through a single vanilla call with its original
        // offset.
        if (!BedrockNameTagAnchors.enabled(ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST))) {
            original.call(poses, attachment, offset, name, seeThrough, light, camera);
            return;
        }
        final List<BedrockNameTags.Line> lines = BedrockNameTags.layout(name, offset);
        // Only multi-row tags are shifted, by rowLift of the row count; a null attachment stays
        // null.
        final Vec3 lifted = attachment != null && lines.size() > 1
            ? attachment.add(0D, BedrockNameTags.rowLift(lines.size()), 0D) : attachment;
        // Zero rows submit nothing. One row is drawn directly at its baseline, with no capture and
        // no shared box.
        if (lines.size() <= 1) {
            for (final BedrockNameTags.Line line : lines) {
                original.call(poses, lifted, line.baseline(), line.text(), seeThrough, light, camera);
            }
            return;
        }

        // The returned list is the one capture appends to, and it is read after endCapture to
        // build the box.
        final List<BedrockNameTags.Part> parts = BedrockNameTags.beginCapture();
        try {
            for (final BedrockNameTags.Line line : lines) {
                // Capture pass: collects each row's background so one shared box can be drawn behind all rows.
                original.call(poses, lifted, line.baseline(), line.text(), seeThrough, light, camera);
            }
        } finally {
            BedrockNameTags.endCapture();
        }
        if (!parts.isEmpty()) {
            final BedrockNameTags.Box box = BedrockNameTags.sharedBackground(parts);
            // The shared box takes its pose, mode, light and colour from the first captured row.
            final BedrockNameTags.Part first = parts.getFirst();
            final TextFeatureRenderer.Submit submit = new TextFeatureRenderer.Submit(
                first.pose(),
                first.mode(),
                first.light(),
                new TextFeatureRenderer.Content.StandaloneBackground(
                    box.x0(), box.y0(), box.x1(), box.y1(), first.color()
                )
            );
            // See-through boxes are submitted to the see-through phase directly; all other boxes
            // go through the same routing as a regular name-tag part.
            if (first.mode() == Font.DisplayMode.SEE_THROUGH) {
                this.seeThrough.submit(submit);
            } else {
                submitNameTagPart(submit);
            }
        }
        // Text pass: rows are drawn without their own backgrounds.
        BedrockNameTags.suppress(true);
        try {
            for (final BedrockNameTags.Line line : lines) {
                original.call(poses, lifted, line.baseline(), line.text(), seeThrough, light, camera);
            }
        } finally {
            BedrockNameTags.suppress(false);
        }
    }
}
