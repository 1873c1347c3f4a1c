package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class MixinBedrockKeyboardInput extends ClientInput {

    /**
     * On Bedrock, once the keys are read: the raw keys are reported to the translator, then the
     * server's input locks filter them and the movement vector follows the filtered keys.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void applyBedrockInputPermissions(final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection()) return;
        final Input raw = this.keyPresses;
        BedrockInputPermissions.capture(raw);
        final LocalPlayer player = Minecraft.getInstance().player;
        final Input filtered = BedrockInputPermissions.filter(raw, player != null && player.isPassenger());
        this.keyPresses = filtered;
        this.moveVector = BedrockInputPermissions.movement(filtered);
    }

}
