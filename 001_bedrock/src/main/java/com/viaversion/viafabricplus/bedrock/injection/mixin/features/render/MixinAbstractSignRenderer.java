/*
 * Changes how sign text is split into rows and lit on a Bedrock connection by wrapping two calls
 * inside the sign renderer's submitSignText. The row wrap replaces the per-line preparation
 * function with one that BedrockSignText builds from all of the sign's messages. The light wrap
 * rewrites the packed light given to each submitted text line. On other connections both wraps
 * pass their arguments through to the original calls unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSignText;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.render.BedrockSignText;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.AbstractSignRenderer;
import net.minecraft.client.renderer.blockentity.state.HangingSignRenderState;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.SignText;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractSignRenderer.class)
public abstract class MixinAbstractSignRenderer {

    /**
     * Shadowed so Bedrock row layout measures text with this renderer's font.
     */
    @Shadow
    @Final
    private Font font;

    /*
     * Route Bedrock sign rows through Bedrock's row width model, using a narrower width for hanging signs.
     */
    @WrapOperation(
            method = "submitSignText",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/entity/SignText;getRenderMessages("
                            + "ZLjava/util/function/Function;)"
                            + "[Lnet/minecraft/util/FormattedCharSequence;"
            ),
            require = 1,
            allow = 1
    )
    private FormattedCharSequence[] wrapBedrockRows(
            final SignText text,
            final boolean filtered,
            final Function<Component, FormattedCharSequence> prepare,
            final Operation<FormattedCharSequence[]> original,
            @Local(argsOnly = true) final SignRenderState state
    ) {
        // Non-Bedrock connections keep Java's row splitting with the untouched preparation
        // function.
        if (!BedrockInputPermissions.isBedrockConnection()) return original.call(text, filtered, prepare);
        // Row width passed to BedrockSignText.rows: a hanging sign state gives 60, any other sign
        // state gives 90 - 1 = 89.
        final int width = state instanceof HangingSignRenderState ? 60 : 90 - 1;
        // Precondition: SignText instances implement IBedrockSignText, otherwise this cast throws.
        final boolean persistFormatting = ((IBedrockSignText) text).viaFabricPlusBedrock$persistFormatting();
        // Read on every call, so a change of client language affects the next rendered sign.
        final boolean hyphenate = BedrockSignText.hyphenatesLanguage(
                Minecraft.getInstance().options.languageCode
        );
        // The original call still runs, but with a function built from every message on the
        // requested filtered or unfiltered side, so Bedrock layout sees all rows at once.
        return original.call(
                text,
                filtered,
                BedrockSignText.rows(
                        this.font,
                        text.getMessages(filtered),
                        width,
                        persistFormatting,
                        hyphenate
                )
        );
    }


    /*
     * On Bedrock, marked or glowing sign text is drawn full bright; other text samples light between
     * neighbouring levels.
     */
    @WrapOperation(
            method = "submitSignText",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitText("
                            + "Lcom/mojang/blaze3d/vertex/PoseStack;FF"
                            + "Lnet/minecraft/util/FormattedCharSequence;ZLnet/minecraft/client/gui/Font$DisplayMode;"
                            + "IIII)V"
            ),
            require = 1,
            allow = 1
    )
    private void lightFullBrightBedrockText(
            final SubmitNodeCollector collector,
            final PoseStack poseStack,
            final float x,
            final float y,
            final FormattedCharSequence line,
            final boolean shadow,
            final Font.DisplayMode mode,
            final int light,
            final int color,
            final int background,
            final int outline,
            final Operation<Void> original,
            @Local(argsOnly = true) final SignText text
    ) {
        // Read once so the full-bright test and the resampling choice see the same connection
        // state.
        final boolean bedrock = BedrockInputPermissions.isBedrockConnection();
        // Needs a Bedrock connection plus either the Bedrock full-bright flag or Java's
        // glowing-text flag; short-circuiting skips the cast on Java connections.
        final boolean fullBright = bedrock
                && (((IBedrockSignText) text).viaFabricPlusBedrock$fullBright() || text.hasGlowingText());
        // Full bright gives 15728880, other Bedrock text gets resampled light, and Java
        // connections keep the incoming light.
        final int sampledLight = fullBright
                ? 15728880
                : bedrock ? BedrockSignText.lightBetweenNeighbouringLevels(light) : light;
        // Only the light argument differs; every other argument reaches submitText unchanged.
        original.call(
                collector,
                poseStack,
                x,
                y,
                line,
                shadow,
                mode,
                sampledLight,
                color,
                background,
                outline
        );
    }

}
