package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FoodData.class)
public abstract class MixinFoodDataPhysicalReplay {

    /**
     * Replayed physics sees whether the player had enough food when the frame was recorded.
     */
    @ModifyReturnValue(method = "hasEnoughFood", at = @At("RETURN"))
    private boolean replayFoodEligibility(final boolean live) {
        return PhysicalReplayContext.foodEligibility((FoodData) (Object) this, live);
    }
}
