/*
 * Replaces the dimensions Entity.getDimensions returns for boats on a Bedrock connection with
 * BedrockBoatInput.nativeShape, which is derived from the vanilla dimensions. Every other entity,
 * and every non-Bedrock connection, keeps the original value.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.input.BedrockBoatInput;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Entity.class)
public abstract class MixinBedrockBoatShape {

    /**
     * On Bedrock connections a boat has Bedrock's hitbox; the seat height keeps the type's
     * dimensions (MixinBoatPhysicsState).
     */
    @ModifyReturnValue(method = "getDimensions", at = @At("RETURN"))
    private EntityDimensions viaFabricPlusBedrock$nativeBoatShape(final EntityDimensions dimensions) {
        // The cast through Object is needed because the mixin class is unrelated to AbstractBoat
        // at compile time. The boat check runs first, so the connection check is reached only for
        // boats.
        return (Object) this instanceof AbstractBoat && BedrockInputPermissions.isBedrockConnection()
                ? BedrockBoatInput.nativeShape(dimensions)
                : dimensions;
    }

}
