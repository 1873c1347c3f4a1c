package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalCollisions;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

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

    /**
     * An actor with a replay collision cache collides through it: capped request, sneak edge
     * support and platform lift; every other actor keeps the vanilla collision.
     */
    @WrapMethod(method = "collide")
    private Vec3 routeCollision(final Vec3 movement, final Operation<Vec3> original) {
        return PhysicalCollisions.collide((Entity) (Object) this, movement, original::call);
    }

    /**
     * Native moves still collide a zero request, so a body inside a collider is pushed out.
     */
    @ModifyExpressionValue(method = "collide", at = @At("MIXINEXTRAS:EXPRESSION"), require = 1, allow = 1)
    @Definition(id = "lengthSqr", method = "Lnet/minecraft/world/phys/Vec3;lengthSqr()D")
    @Expression("?.lengthSqr() == 0.0")
    private boolean collideZeroRequest(final boolean zero) {
        return zero && !PhysicalCollisions.processesZeroRequests();
    }

    /**
     * The moving actor's colliders come from its replay collision cache instead of the live world.
     */
    @WrapMethod(method = "collectColliders")
    private static List<VoxelShape> collectCachedColliders(final Entity entity, final Level level, final List<VoxelShape> collisions, final AABB box, final Operation<List<VoxelShape>> original) {
        final List<VoxelShape> cached = entity != null && PhysicalCollisions.active(entity) ? PhysicalCollisions.collect(level) : null;
        return cached != null ? cached : original.call(entity, level, collisions, box);
    }

    /**
     * A native move that starts inside a collider is recovered out of it instead of clipped.
     */
    @WrapMethod(method = "collideWithShapes")
    private static Vec3 recoverPenetration(final Vec3 movement, final AABB box, final List<VoxelShape> shapes, final Operation<Vec3> original) {
        final Vec3 recovered = PhysicalCollisions.recover(movement, box, shapes);
        return recovered != null ? recovered : original.call(movement, box, shapes);
    }

    /**
     * Native moves resolve the axes in Bedrock's fixed order.
     */
    @ModifyExpressionValue(method = "collideWithShapes", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/Direction;axisStepOrder(Lnet/minecraft/world/phys/Vec3;)Ljava/lang/Iterable;"))
    private static Iterable<Direction.Axis> nativeAxisOrder(final Iterable<Direction.Axis> java) {
        return PhysicalCollisions.axisOrder(ImmutableList.copyOf(java));
    }
}
