/*
 * Wraps ModelPart's draw, visit and translate-and-rotate methods. Each one runs inside a
 * BedrockModelTransforms callback that receives the part and the pose stack and decides when the
 * vanilla body executes. Each part also carries a binding object, read and written through the
 * Bound interface methods.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.viaversion.viafabricplus.bedrock.render.BedrockModelTransforms;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// Routes ModelPart rendering, visiting and transforming through BedrockModelTransforms, so a bound transform applies
// at the model part itself rather than in each entity renderer.
@Mixin(ModelPart.class)
public abstract class MixinBedrockModelPartTransforms implements BedrockModelTransforms.Bound {
    /**
     * volatile makes a binding written on one thread visible to reads on another. Here it is only
     * stored and returned, never inspected.
     */
    @Unique private volatile Object stackanvil$transformBinding;

    @Override
    public Object stackanvil$transformBinding() {
        return stackanvil$transformBinding;
    }

    @Override
    public void stackanvil$transformBinding(final Object binding) {
        stackanvil$transformBinding = binding;
    }

    /**
     * Drawing and visiting both go through the same visit helper, so visitors see the part under
     * the same handling as drawn geometry.
     */
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V")
    private void nativeDrawing(final PoseStack poses, final VertexConsumer vertices, final int light, final int overlay, final int color, final Operation<Void> original) {
        BedrockModelTransforms.visit((ModelPart) (Object) this, poses, () -> original.call(poses, vertices, light, overlay, color));
    }

    @WrapMethod(method = "visit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/model/geom/ModelPart$Visitor;)V")
    private void nativeBounds(final PoseStack poses, final ModelPart.Visitor visitor, final Operation<Void> original) {
        BedrockModelTransforms.visit((ModelPart) (Object) this, poses, () -> original.call(poses, visitor));
    }

    @WrapMethod(method = "translateAndRotate")
    private void nativeTransform(final PoseStack poses, final Operation<Void> original) {
        // The vanilla translation and rotation are deferred into a callback, so the helper
        // controls whether and when they apply to poses.
        BedrockModelTransforms.transform((ModelPart) (Object) this, poses, () -> original.call(poses));
    }
}
