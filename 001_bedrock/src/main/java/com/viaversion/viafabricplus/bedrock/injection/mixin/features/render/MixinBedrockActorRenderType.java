/*
 * Stores Bedrock actor inputs on a render type and feeds them into its draw. Five setters store a
 * light multiplier, a UV transform, a glint, a pattern and a tint. When draw writes its
 * transforms, the first wrapper builds extra uniform slices from the tint, glint and pattern and
 * rewrites the colour and texture matrix. It puts those slices in a @Share local that the second
 * wrapper reads when draw binds uniforms on the pass. The second wrapper therefore depends on the
 * transform write having run earlier in the same draw.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorDynamicData;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorRenderTypes;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorUvTransform;

import java.util.Map;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps the Bedrock actor inputs of a render type made by BedrockActorRenderTypes.
 * The type's draw hands them to its pass.
 */
@Mixin(RenderType.class)
public abstract class MixinBedrockActorRenderType implements IBedrockActorRenderType {
    /**
     * The defaults are the neutral inputs: a multiplier of 1.0 leaves the colour unchanged, and
     * IDENTITY is the UV transform a type keeps when it was never configured.
     */
    @Unique private float bedrock$lightColorMultiplier = 1.0F;
    @Unique private BedrockActorUvTransform bedrock$uvTransform = BedrockActorUvTransform.IDENTITY;
    /**
     * Glint, pattern and tint start null and are passed as they are to
     * BedrockActorRenderTypes.uniforms.
     */
    @Unique private BedrockActorGlint bedrock$glint;
    @Unique private BedrockActorPattern bedrock$pattern;
    @Unique private BedrockActorTint bedrock$tint;

    /**
     * Each setter replaces the stored value and keeps the reference it is given. The new value
     * takes effect at the type's next draw.
     */
    @Override
    public void bedrock$lightColorMultiplier(final float multiplier) {
        this.bedrock$lightColorMultiplier = multiplier;
    }

    @Override
    public void bedrock$uvTransform(final BedrockActorUvTransform uv) {
        this.bedrock$uvTransform = uv;
    }

    @Override
    public void bedrock$glint(final BedrockActorGlint glint) {
        this.bedrock$glint = glint;
    }

    @Override
    public void bedrock$pattern(final BedrockActorPattern pattern) {
        this.bedrock$pattern = pattern;
    }

    @Override
    public void bedrock$tint(final BedrockActorTint tint) {
        this.bedrock$tint = tint;
    }

    /**
     * Where the game writes the draw's transforms, the light multiplier scales its colour modulator
     * and the UV transform goes onto its texture matrix; the tint, glint and pattern are written
     * beside them for the pass. A type made elsewhere keeps the neutral inputs and changes nothing.
     */
    @WrapOperation(method = "draw", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicGpuData;writeTransform(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"))
    private GpuBufferSlice bedrock$transforms(final DynamicGpuData data, final Matrix4fc modelView, final Vector4fc color, final Vector3fc offset,
                                             final Matrix4fc texture, final Operation<GpuBufferSlice> original,
                                             @Share("bedrockUniforms") final LocalRef<Map<String, GpuBufferSlice>> uniforms) {
        // The Bedrock slices are written through the same dynamic data as the transforms. They are
        // kept in the shared local for bedrock$bind in this draw.
        uniforms.set(BedrockActorRenderTypes.uniforms((IBedrockActorDynamicData) data, this.bedrock$tint, this.bedrock$glint, this.bedrock$pattern));
        final float light = this.bedrock$lightColorMultiplier;
        final BedrockActorUvTransform uv = this.bedrock$uvTransform;
        // The colour scales RGB but not alpha: a multiplier of 0.5 turns (1, 0.8, 0.6, 1) into
        // (0.5, 0.4, 0.3, 1). The texture matrix is copied, translated, then scaled, so a
        // coordinate is scaled before it is offset. With scale 0.5 and offset 0.25, u = 1 maps to
        // 0.75. Both copies leave the caller's vector and matrix untouched.
        return original.call(data, modelView, new Vector4f(color).mul(light, light, light, 1.0F), offset,
            new Matrix4f(texture).translate(uv.offsetX(), uv.offsetY(), 0.0F).scale(uv.scaleX(), uv.scaleY(), 1.0F));
    }

    @WrapOperation(method = "draw", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/commands/RenderPass;setUniform(Ljava/lang/String;Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;)V"))
    private void bedrock$bind(final RenderPass pass, final String name, final GpuBufferSlice slice, final Operation<Void> original,
                              @Share("bedrockUniforms") final LocalRef<Map<String, GpuBufferSlice>> uniforms) {
        // Every setUniform call in draw is wrapped. After each of the game's uniforms is bound,
        // all Bedrock slices are set again, using the map keys as uniform names.
        original.call(pass, name, slice);
        uniforms.get().forEach(pass::setUniform);
    }
}
