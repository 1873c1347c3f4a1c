/*
 * Records an entity's movement state into a PhysicalState builder, pairing each current value with
 * a callback that writes it back, so the state can later be put back. The base capture takes
 * position, previous position, box, motion, both rotations and their previous values, the ground
 * and collision flags, fall distance, water contact, stuck speed, the synced flags byte and pose.
 * It then calls the relationship capture, which the interface also offers on its own.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.google.common.collect.ImmutableList;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Entity.class)
public abstract class MixinEntityPhysicalState implements PhysicalStateAccess.Base {

    /**
     * Flags and pose live in synced entity data, so they are read and written through it with the
     * two accessors below rather than as fields.
     */
    @Shadow @Final protected SynchedEntityData entityData;
    @Shadow @Final protected static EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID;
    @Shadow @Final protected static EntityDataAccessor<Pose> DATA_POSE;
    @Shadow private Entity vehicle;
    @Shadow private ImmutableList<Entity> passengers;
    @Shadow protected boolean wasTouchingWater;
    @Shadow protected Vec3 stuckSpeedMultiplier;
    @Shadow public double xo;
    @Shadow public double yo;
    @Shadow public double zo;
    @Shadow public float yRotO;
    @Shadow public float xRotO;
    @Shadow public boolean horizontalCollision;
    @Shadow public boolean verticalCollision;
    @Shadow public boolean verticalCollisionBelow;
    @Shadow public boolean minorHorizontalCollision;
    @Shadow public double fallDistance;

    @Shadow public abstract Vec3 position();
    @Shadow public abstract void setPos(Vec3 position);
    @Shadow public abstract Vec3 getDeltaMovement();
    @Shadow public abstract void setDeltaMovement(Vec3 motion);
    @Shadow public abstract float getYRot();
    @Shadow public abstract void setYRot(float yRot);
    @Shadow public abstract float getXRot();
    @Shadow public abstract void setXRot(float xRot);
    @Shadow public abstract boolean onGround();
    @Shadow public abstract void setOnGround(boolean onGround);
    @Shadow public abstract AABB getBoundingBox();
    @Shadow public abstract void setBoundingBox(AABB box);

    /**
     * There is one key per captured value, and each is used by exactly one capture call, so a new
     * captured field needs its own key.
     */
    private enum Field {
        POSITION, OLD_POSITION, BOUNDING_BOX, MOTION, Y_ROT, X_ROT, Y_ROT_O, X_ROT_O, ON_GROUND, HORIZONTAL_COLLISION,
        VERTICAL_COLLISION, VERTICAL_COLLISION_BELOW, MINOR_HORIZONTAL_COLLISION, FALL_DISTANCE, TOUCHING_WATER,
        STUCK_SPEED, SHARED_FLAGS, POSE, VEHICLE, PASSENGERS
    }

    /**
     * Each capture reads the value now and keeps a lambda bound to this entity, so a restore
     * writes back into the same instance.
     */
    @Override
    public void captureBasePhysics(final PhysicalState.Builder state) {
        // The box is restored after the position, since setPos rebuilds it from the dimensions.
        state.capture(Field.POSITION, this.position(), this::setPos);
        // The three previous-position fields travel as one Vec3 and are split back into them on
        // restore.
        state.capture(Field.OLD_POSITION, new Vec3(this.xo, this.yo, this.zo), value -> {
            this.xo = value.x;
            this.yo = value.y;
            this.zo = value.z;
        });
        state.capture(Field.BOUNDING_BOX, this.getBoundingBox(), this::setBoundingBox);
        state.capture(Field.MOTION, this.getDeltaMovement(), this::setDeltaMovement);
        state.capture(Field.Y_ROT, this.getYRot(), this::setYRot);
        state.capture(Field.X_ROT, this.getXRot(), this::setXRot);
        state.capture(Field.Y_ROT_O, this.yRotO, value -> this.yRotO = value);
        state.capture(Field.X_ROT_O, this.xRotO, value -> this.xRotO = value);
        state.capture(Field.ON_GROUND, this.onGround(), this::setOnGround);
        state.capture(Field.HORIZONTAL_COLLISION, this.horizontalCollision, value -> this.horizontalCollision = value);
        state.capture(Field.VERTICAL_COLLISION, this.verticalCollision, value -> this.verticalCollision = value);
        state.capture(Field.VERTICAL_COLLISION_BELOW, this.verticalCollisionBelow, value -> this.verticalCollisionBelow = value);
        state.capture(Field.MINOR_HORIZONTAL_COLLISION, this.minorHorizontalCollision, value -> this.minorHorizontalCollision = value);
        state.capture(Field.FALL_DISTANCE, this.fallDistance, value -> this.fallDistance = value);
        state.capture(Field.TOUCHING_WATER, this.wasTouchingWater, value -> this.wasTouchingWater = value);
        state.capture(Field.STUCK_SPEED, this.stuckSpeedMultiplier, value -> this.stuckSpeedMultiplier = value);
        // The flags byte packs several boolean states, so this one value restores them together.
        state.capture(Field.SHARED_FLAGS, this.entityData.get(DATA_SHARED_FLAGS_ID), value -> this.entityData.set(DATA_SHARED_FLAGS_ID, value));
        state.capture(Field.POSE, this.entityData.get(DATA_POSE), value -> this.entityData.set(DATA_POSE, value));
        // Relationships go last, through the same method the interface exposes by itself, so both
        // paths record the same two keys.
        this.captureRelationships(state);
    }

    @Override
    public void captureRelationships(final PhysicalState.Builder state) {
        // The vehicle field is assigned directly, so restoring it runs no mount or dismount logic.
        state.capture(Field.VEHICLE, this.vehicle, value -> this.vehicle = value);
        // The passenger list is immutable, so the captured reference keeps the exact passengers of
        // that moment even after later rides replace the field.
        state.capture(Field.PASSENGERS, this.passengers, value -> this.passengers = value);
    }

}
