package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
public abstract class MixinEntityPhysicalReplay {

    /**
     * Motion given to an actor the replay follows goes into its history; the server's timed motion
     * runs here directly and is placed in history by the replay itself.
     */
    @WrapMethod(method = "lerpMotion")
    private void recordMotion(final Vec3 motion, final Operation<Void> original) {
        BedrockPhysicalReplay.motion((Entity) (Object) this, () -> original.call(motion));
    }

    /**
     * A dismount of an actor the replay follows is kept as a step of its history.
     */
    @WrapMethod(method = "stopRiding")
    private void recordDismount(final Operation<Void> original) {
        BedrockPhysicalReplay.dismount((Entity) (Object) this, original::call);
    }
}
