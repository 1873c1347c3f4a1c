package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FireworkRocketItem.class)
public abstract class MixinBedrockFireworkGlide {

    /**
     * On Bedrock, a rocket the local player uses while gliding reserves the glide boost for the
     * next frame rather than waiting for the server's boost. The use succeeds only while gliding.
     */
    @Inject(method = "use", at = @At("RETURN"))
    private void viaFabricPlusBedrock$predictGlideBoost(final Level level, final Player player, final InteractionHand hand,
                                                        final CallbackInfoReturnable<InteractionResult> cir) {
        if (player instanceof LocalPlayer && cir.getReturnValue().consumesAction() && BedrockInputPermissions.isBedrockConnection()) {
            BedrockMovementEffects.predictGlideBoost(player.getId());
        }
    }

}
