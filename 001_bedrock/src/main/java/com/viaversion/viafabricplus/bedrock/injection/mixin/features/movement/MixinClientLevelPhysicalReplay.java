package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientLevel.class)
public abstract class MixinClientLevelPhysicalReplay {

    /**
     * A root entity's tick goes through the replay, which records it when it is the player's root.
     */
    @WrapOperation(method = "tickNonPassenger", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;tick()V"))
    private void recordRootTick(final Entity actor, final Operation<Void> original) {
        BedrockPhysicalReplay.rootTick((ClientLevel) (Object) this, actor, () -> original.call(actor));
    }

    /**
     * A passenger's ride tick goes through the replay together with the vehicle it rides.
     */
    @WrapOperation(method = "tickPassenger", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;rideTick()V"))
    private void recordPassengerTick(final Entity passenger, final Operation<Void> original, @Local(argsOnly = true, ordinal = 0) final Entity vehicle) {
        BedrockPhysicalReplay.passengerTick((ClientLevel) (Object) this, vehicle, passenger, () -> original.call(passenger));
    }
}
