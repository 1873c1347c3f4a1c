package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehicleAuthority;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Entity.class)
public abstract class MixinBedrockVehicleAuthority {

    /**
     * On Bedrock a vehicle the local player steers stays with the client only where
     * BedrockVehicleAuthority says so; the server moves every other one.
     */
    @ModifyReturnValue(method = "isLocalInstanceAuthoritative", at = @At("RETURN"))
    private boolean serverMovedVehicle(final boolean authoritative) {
        final Entity vehicle = (Entity) (Object) this;
        return authoritative && !(BedrockInputPermissions.isBedrockConnection()
            && vehicle.getControllingPassenger() instanceof LocalPlayer
            && BedrockVehicleAuthority.serverMoves(vehicle));
    }
}
