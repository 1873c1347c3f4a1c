/*
 * Wraps ParticleEngine.tick so that ParticleBlockCollisions.begin runs with the engine's level
 * before the tick and ParticleBlockCollisions.end runs after it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.block.ParticleBlockCollisions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ParticleEngine.class)
public abstract class MixinParticleCollisionScope {

    @Shadow
    protected ClientLevel level;

    @WrapMethod(method = "tick")
    private void shareBlockCollisionsDuringTick(final Operation<Void> original) {
        ParticleBlockCollisions.begin(level);
        // Because end sits in a finally block, it runs even when the tick throws, so the scope
        // never carries over into later calls.
        try {
            original.call();
        } finally {
            ParticleBlockCollisions.end();
        }
    }

}
