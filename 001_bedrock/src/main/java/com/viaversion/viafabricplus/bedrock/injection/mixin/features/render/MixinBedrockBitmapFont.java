/*
 * Hooks bitmap font definition loading at two points. At the head of load, files that
 * BedrockBitmapFont claims as unicode or smooth get a Bedrock provider built from the file and
 * codepoint grid, plus height and ascent for unicode, and Java's loading is skipped. At the
 * return, files claimed as bitmap have Java's finished provider handed to BedrockBitmapFont, and
 * its result replaces that provider.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.blaze3d.font.GlyphProvider;
import com.viaversion.viafabricplus.bedrock.render.font.BedrockBitmapFont;

import java.io.IOException;

import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/*
 * Let Bedrock load the unicode and smooth font pages it owns in place of Java's bitmap provider, and replace the
 * loaded provider for bitmap pages it owns.
 */
@Mixin(BitmapProvider.Definition.class)
public abstract class MixinBedrockBitmapFont {

    @Shadow @Final private Identifier file;
    @Shadow @Final private int[][] codepointGrid;
    @Shadow @Final private int height;
    @Shadow @Final private int ascent;

    @Inject(method = "load", at = @At("HEAD"), cancellable = true)
    private void retainNativeMetrics(
            final ResourceManager resources,
            final CallbackInfoReturnable<GlyphProvider> cir
    ) throws IOException {
        // Unicode is tested before smooth, so a file claimed by both uses the unicode loader.
        // Setting the return value cancels load, so the return hook never runs for these files.
        if (BedrockBitmapFont.ownsUnicode(file)) {
            cir.setReturnValue(BedrockBitmapFont.loadUnicode(
                    resources,
                    file,
                    codepointGrid,
                    height,
                    ascent
            ));
        } else if (BedrockBitmapFont.ownsSmooth(file)) {
            cir.setReturnValue(BedrockBitmapFont.loadSmooth(resources, file, codepointGrid));
        }
    }

    @Inject(method = "load", at = @At("RETURN"), cancellable = true)
    private void retainNativeBitmapPage(
            final ResourceManager resources,
            final CallbackInfoReturnable<GlyphProvider> cir
    ) throws IOException {
        // Java's loaded provider is passed in, and the value returned from this call becomes the
        // result of load.
        if (BedrockBitmapFont.ownsBitmap(file)) {
            cir.setReturnValue(BedrockBitmapFont.loadBitmap(
                    cir.getReturnValue(),
                    resources,
                    file,
                    codepointGrid
            ));
        }
    }

}
