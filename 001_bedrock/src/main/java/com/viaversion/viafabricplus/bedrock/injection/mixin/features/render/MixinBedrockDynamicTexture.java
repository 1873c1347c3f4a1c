/*
 * Adds an upload counter to each dynamic texture. The counter grows by one after every upload
 * returns and is read through IBedrockDynamicTexture, so a caller holding an earlier value can
 * tell that an upload happened since.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockDynamicTexture;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts the uploads of a dynamic texture.
 */
@Mixin(DynamicTexture.class)
public abstract class MixinBedrockDynamicTexture implements IBedrockDynamicTexture {
    /**
     * Starts at 0 for a texture that has never been uploaded, and only ever increases.
     */
    @Unique private long bedrock$uploadGeneration;

    @Inject(method = "upload", at = @At("RETURN"))
    private void bedrock$countUpload(final CallbackInfo ci) {
        this.bedrock$uploadGeneration++;
    }

    @Override
    public long bedrock$uploadGeneration() {
        return this.bedrock$uploadGeneration;
    }
}
