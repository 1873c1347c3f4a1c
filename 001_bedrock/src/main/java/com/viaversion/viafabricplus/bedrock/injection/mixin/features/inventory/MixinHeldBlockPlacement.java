/*
 * Hooks BlockItem.place twice. Inside place, the state from getPlacementState is replaced by
 * BedrockItemUse.placement's result before it is used. When place returns, the context and whether
 * the result consumed the action are reported to BedrockItemUse. So every placement attempt is
 * first shaped and then recorded through the same helper.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports each held block placement attempt and whether it consumed the action, for trapdoor orientation tracking. */
@Mixin(BlockItem.class)
public abstract class MixinHeldBlockPlacement {

    /**
     * RETURN targets every return point of place, so attempts that end early are reported as well
     * as completed placements.
     */
    @Inject(method = "place(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/InteractionResult;", at = @At("RETURN"))
    private void viaFabricPlusBedrock$retainTrapdoorOrientation(final BlockPlaceContext context, final CallbackInfoReturnable<InteractionResult> cir) {
        // Passes only consumesAction, so the exact kind of result is not forwarded.
        BedrockItemUse.placementAttempt(context, cir.getReturnValue().consumesAction());
    }

    /**
     * A held trapdoor takes the first one's facing and half; a refused placement (null) stays
     * refused.
     */
    @ModifyExpressionValue(method = "place(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/InteractionResult;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/BlockItem;getPlacementState(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState viaFabricPlusBedrock$heldTrapdoorState(final BlockState state) {
        // BedrockItemUse.placement is only ever given a non-null state.
        return state == null ? null : BedrockItemUse.placement(state);
    }
}
