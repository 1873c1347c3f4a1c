/*
 * On Bedrock connections, an avatar's crouching dimensions take their height and eye height from
 * BedrockPlayerPosture, while width, attachments and the fixed flag stay as vanilla computed them;
 * other poses and other connections keep vanilla's dimensions unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.BedrockPlayerPosture;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Avatar.class)
public abstract class MixinAvatar {

    @ModifyReturnValue(method = "getDefaultDimensions", at = @At("RETURN"))
    private EntityDimensions useNativeCrouchingShape(EntityDimensions dimensions, Pose pose) {
        // The pose is the target method's own argument, passed in after the original return value.
        if (pose != Pose.CROUCHING || !BedrockInputPermissions.isBedrockConnection()) return dimensions;
        final BedrockPlayerPosture.SneakShape sneak = BedrockPlayerPosture.sneakShape();
        return new EntityDimensions(dimensions.width(), sneak.height(), sneak.eyeHeight(),
                dimensions.attachments(), dimensions.fixed());
    }
}
