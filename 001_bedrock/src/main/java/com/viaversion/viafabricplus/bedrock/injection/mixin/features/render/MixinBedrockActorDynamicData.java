/*
 * Adds glint, tint and pattern streams of mapped GPU data to DynamicGpuData. Each write method
 * allocates its stream on first use, writes the value and returns the resulting buffer slice.
 * DynamicGpuData's reset ends the frame on each stream that exists, and its close releases them.
 * The three fields are the only state, and each is null whenever its stream has not been created
 * since construction or the last close.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorDynamicData;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/*
 * Keep Bedrock actor uniform streams alongside Java's dynamic data, created lazily and following its frame
 * reset and close.
 */
@Mixin(DynamicGpuData.class)
public abstract class MixinBedrockActorDynamicData implements IBedrockActorDynamicData {

    /**
     * Null until the first glint write, and null again after close.
     */
    @Unique private DynamicGpuDataStorageMapped<BedrockActorGlint> bedrock$glint;
    @Unique private DynamicGpuDataStorageMapped<BedrockActorTint> bedrock$tint;
    @Unique private DynamicGpuDataStorageMapped<BedrockActorPattern> bedrock$pattern;

    @Override
    public GpuBufferSlice bedrock$writePattern(final BedrockActorPattern pattern) {
        // Created on demand, so a DynamicGpuData that never receives a pattern write never
        // allocates this stream.
        if (bedrock$pattern == null) bedrock$pattern = new DynamicGpuDataStorageMapped<>(
                "Bedrock actor pattern",
                240,
                128,
                2
        );
        return bedrock$pattern.writeData(pattern);
    }

    @Override
    public GpuBufferSlice bedrock$writeTint(final BedrockActorTint tint) {
        // Same lazy pattern as the other two streams, but with its own fixed constructor
        // arguments.
        if (bedrock$tint == null) bedrock$tint = new DynamicGpuDataStorageMapped<>(
                "Bedrock actor tint",
                16,
                128,
                64
        );
        return bedrock$tint.writeData(tint);
    }

    @Override
    public GpuBufferSlice bedrock$writeGlint(final BedrockActorGlint glint) {
        if (bedrock$glint == null) bedrock$glint = new DynamicGpuDataStorageMapped<>(
                "Bedrock actor glint",
                64,
                128,
                2
        );
        return bedrock$glint.writeData(glint);
    }

    @Inject(method = "reset", at = @At("RETURN"))
    private void bedrock$endFrame(final CallbackInfo ci) {
        // The null checks skip streams that were never written, so reset does no work for them.
        if (bedrock$glint != null) bedrock$glint.endFrame();
        if (bedrock$tint != null) bedrock$tint.endFrame();
        if (bedrock$pattern != null) bedrock$pattern.endFrame();
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void bedrock$close(final CallbackInfo ci) {
        // Each field is nulled after closing so a later write allocates a fresh stream rather than
        // reusing a closed one.
        if (bedrock$pattern != null) {
            bedrock$pattern.close();
            bedrock$pattern = null;
        }
        if (bedrock$tint != null) {
            bedrock$tint.close();
            bedrock$tint = null;
        }
        if (bedrock$glint != null) {
            bedrock$glint.close();
            bedrock$glint = null;
        }
    }

}
