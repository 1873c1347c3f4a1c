/*
 * Gives each local player its own Bedrock walk-cycle state and feeds it how far the player moved
 * horizontally on each tick. Other code reads that state back through the Provider interface the
 * player now implements.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockWalkingAnimation;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the local player's Bedrock walk cycle, advanced after each tick's movement.
 */
@Mixin(LocalPlayer.class)
public abstract class MixinBedrockWalkingAnimation implements BedrockWalkingAnimation.Provider {
    /**
     * Unique, so it cannot clash with LocalPlayer's own fields. There is one instance per player,
     * created along with it.
     */
    @Unique
    private final BedrockWalkingAnimation viaFabricPlusBedrock$walking = new BedrockWalkingAnimation();

    @Inject(method = "tick", at = @At("TAIL"))
    private void viaFabricPlusBedrock$walk(final CallbackInfo ci) {
        final LocalPlayer self = (LocalPlayer) (Object) this;
        // Horizontal movement is the current position minus the previous one. For example, x going
        // from 10.0 to 10.3 gives 0.3. Height change is not passed, only whether the player is on
        // the ground.
        this.viaFabricPlusBedrock$walking.tick(self.getX() - self.xo, self.getZ() - self.zo, self.onGround());
    }

    @Override
    public BedrockWalkingAnimation bedrockWalkingAnimation() {
        return this.viaFabricPlusBedrock$walking;
    }
}
