/*
 * Replaces EntityRenderer's packed-light lookup with BedrockActorLight whenever
 * BedrockLightmapExtractor reports a Bedrock dimension for the client. The entity's X, Z and
 * bounding box go to the Bedrock sampler, which reads light levels through the renderer's own
 * block and sky light methods.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockActorLight;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/*
 * While a Bedrock lightmap dimension is active, compute an entity's packed light from Bedrock's cell sampling
 * instead of Java's.
 */
@Mixin(EntityRenderer.class)
public abstract class MixinBedrockActorLight<T extends Entity> {

    /**
     * Shadowed so the sampler lambdas reach the renderer's light methods, including any subclass
     * overrides.
     */
    @Shadow protected abstract int getBlockLightLevel(T entity, BlockPos pos);
    @Shadow protected abstract int getSkyLightLevel(T entity, BlockPos pos);

    @Inject(method = "getPackedLightCoords", at = @At("HEAD"), cancellable = true)
    private void sampleNativeCells(
            final T entity,
            final float partialTicks,
            final CallbackInfoReturnable<Integer> cir
    ) {
        // With no Bedrock dimension the hook returns without a value and Java's computation runs.
        // Otherwise setting the return value cancels it.
        if (BedrockLightmapExtractor.dimension(Minecraft.getInstance()) == null) return;
        cir.setReturnValue(BedrockActorLight.packedLight(
                entity.getX(),
                entity.getZ(),
                entity.getBoundingBox(),
                pos -> getBlockLightLevel(entity, pos),
                pos -> getSkyLightLevel(entity, pos)
        ));
    }

}
