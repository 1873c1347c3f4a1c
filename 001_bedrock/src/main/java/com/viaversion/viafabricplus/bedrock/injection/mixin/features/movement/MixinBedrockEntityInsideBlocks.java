package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.movement.BedrockBlockSlowdown;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGroundState;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Bedrock's block-inside walk for the local player on a Bedrock connection: only blocks its body
 * overlaps count; every other entity keeps the Java walk.
 */
@Mixin(Entity.class)
public abstract class MixinBedrockEntityInsideBlocks {

    @WrapOperation(method = "checkInsideBlocks", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/BlockGetter;forEachBlockIntersectedBetween(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/level/BlockGetter$BlockStepVisitor;)Z"))
    private boolean nativeInsideBlocks(final Vec3 from, final Vec3 to, final AABB target, final BlockGetter.BlockStepVisitor visitor,
                                       final Operation<Boolean> original) {
        if (!((Object) this instanceof LocalPlayer player && BedrockGroundState.applies(player))) {
            return original.call(from, to, target, visitor);
        }
        // A block the swept walk passes or the body only touches at an edge is skipped, and the
        // walk goes on.
        final AABB body = player.getBoundingBox();
        final BlockGetter.BlockStepVisitor overlapping = (pos, step) -> !BedrockBlockSlowdown.touches(body, pos) || visitor.visit(pos, step);
        return original.call(from, to, target, overlapping);
    }
}
