/*
 * Forces an entity onto a corrected movement state: position, velocity and ground flag, plus
 * pitch, yaw and boat angular velocity for vehicles, then rebuilds its bounding box from the
 * correction's position.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class PhysicalMovementCorrection {
    private PhysicalMovementCorrection() {
    }

    public static void apply(Entity actor, PlayerCorrection correction) {
        Position3f position = correction.javaPosition();
        actor.setPos(position.x(), position.y(), position.z());
        actor.setDeltaMovement(new Vec3(
            correction.motion().x(),
            correction.motion().y(),
            correction.motion().z()
        ));
        actor.setOnGround(correction.onGround());
        if (correction.vehicle()) {
            actor.setXRot(correction.rotation().x());
            actor.setYRot(correction.javaYaw());
            if (correction.angularVelocity() != null && actor instanceof AbstractBoat) {
                ((PhysicalStateAccess.Boat) actor).correctAngularVelocity(correction.angularVelocity());
            }
        }

        // The box is centred on correction.position(), not javaPosition(), with its floor at that
        // y minus originOffset; e.g. y 65.62 and offset 1.62 give minY 64.0, and a body 0.6 wide
        // and 1.8 tall spans 0.3 each way in x and z up to 65.8.
        float halfWidth = actor.getBbWidth() * 0.5F;
        float minY = correction.position().y() - correction.originOffset();
        actor.setBoundingBox(new AABB(
            correction.position().x() - halfWidth,
            minY,
            correction.position().z() - halfWidth,
            correction.position().x() + halfWidth,
            minY + actor.getBbHeight(),
            correction.position().z() + halfWidth
        ));
    }
}
