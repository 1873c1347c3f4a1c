/*
 * Wraps the level's block-collision walk inside Entity.collectColliders so that
 * ParticleBlockCollisions can supply the block shapes as a list, with the wrapped call kept as the
 * fallback.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.block.ParticleBlockCollisions;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Entity.class)
public abstract class MixinBedrockParticleCollisions {

    /**
     * Inside the particle tick's scope, the block colliders come from the shared lookup; outside
     * it, or when the lookup gives up, the game's own walk runs.
     */
    @WrapOperation(method = "collectColliders", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getBlockCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/lang/Iterable;"))
    private static Iterable<VoxelShape> viaFabricPlusBedrock$sharedBlockCollisions(final Level level, final Entity entity, final AABB box,
                                                                                 final Operation<Iterable<VoxelShape>> original) {
        // A null entity gets the empty collision context, and any other entity gets a context
        // built from it, the same choice the game's own block walk makes.
        final List<VoxelShape> shapes = ParticleBlockCollisions.collect(level, entity == null ? CollisionContext.empty() : CollisionContext.of(entity), box);
        // Only a null list falls back to the original walk; an empty list is a real answer and is
        // returned as is, so no block colliders are added.
        return shapes != null ? shapes : original.call(level, entity, box);
    }

}
