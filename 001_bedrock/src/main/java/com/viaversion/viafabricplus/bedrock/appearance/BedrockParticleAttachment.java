/*
 * Describes where a particle effect is anchored. It holds two column-major 4x4 transforms built
 * from a pose, one using the yaw and one ignoring it, and an optional locator transform that
 * overrides both for positioned lookups. It also holds bounds and a query map. The public
 * constructor builds an actor attachment from a single pose, while registry interpolates between
 * two poses and has no actor, bounds or queries. matrix picks a transform for the requested mix of
 * position and rotation, and withOffset derives a copy whose offset is added to the actor
 * translation.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class BedrockParticleAttachment {
    private final Matrix rotating;
    private final Matrix fixed;
    private final Matrix locator;
    private final AABB bounds;
    private final Map<String, Object> queries;
    private final Vec3 offset;
    private final boolean actor;

    public BedrockParticleAttachment(
            final Vec3 position,
            final float yaw,
            final Matrix4fc locator,
            final AABB bounds,
            final Map<String, Object> queries
    ) {
        this(
                Matrix.actor(position, yaw),
                Matrix.actor(position, 0.0F),
                locator,
                bounds,
                queries,
                true
        );
    }

    private BedrockParticleAttachment(
            final Matrix rotating,
            final Matrix fixed,
            final Matrix4fc locator,
            final AABB bounds,
            final Map<String, Object> queries,
            final boolean actor
    ) {
        this.rotating = rotating;
        this.fixed = fixed;
        // Copies the locator into a validated Matrix, so later changes to the caller's Matrix4fc
        // don't reach it. A locator with a non-finite entry throws IllegalArgumentException here.
        this.locator = locator == null ? null : new Matrix(locator.get(new float[16]));
        this.bounds = bounds;
        // Map.copyOf rejects null keys and values, so the queries must be null-free unless
        // BedrockQueryLayer reports the map as frozen, in which case it is kept as passed.
        this.queries = BedrockQueryLayer.frozen(queries) ? queries : Map.copyOf(queries);
        this.offset = Vec3.ZERO;
        this.actor = actor;
    }

    /**
     * Shares every field with the source attachment except offset.
     */
    private BedrockParticleAttachment(
            final BedrockParticleAttachment attachment,
            final Vec3 offset
    ) {
        this.rotating = attachment.rotating;
        this.fixed = attachment.fixed;
        this.locator = attachment.locator;
        this.bounds = attachment.bounds;
        this.queries = attachment.queries;
        this.offset = offset;
        this.actor = attachment.actor;
    }

    /**
     * Both transforms come from the same interpolated pose. actor is false, so matrix never adds
     * the offset, and childOffset returns the stored offset rather than the parent origin.
     */
    public static BedrockParticleAttachment registry(
            final Vec3 previousPosition,
            final Vec3 currentPosition,
            final float previousYaw,
            final float currentYaw,
            final float partialTick,
            final Matrix4fc locator
    ) {
        final Matrix rotating = Matrix.registry(
                previousPosition,
                currentPosition,
                previousYaw,
                currentYaw,
                partialTick,
                true
        );
        final Matrix fixed = Matrix.registry(
                previousPosition,
                currentPosition,
                previousYaw,
                currentYaw,
                partialTick,
                false
        );
        return new BedrockParticleAttachment(rotating, fixed, locator, null, Map.of(), false);
    }

    boolean hasActor() {
        return actor;
    }

    /**
     * Actor attachments anchor children at the parent's origin; others use this attachment's
     * offset, which is zero unless withOffset set it.
     */
    Vec3 childOffset(final Vec3 parentOrigin) {
        return actor ? parentOrigin : offset;
    }

    BedrockParticleAttachment withOffset(final Vec3 offset) {
        return new BedrockParticleAttachment(this, offset);
    }

    AABB bounds() {
        return bounds;
    }

    Map<String, Object> queries() {
        return queries;
    }

    /**
     * A locator only applies when position is requested.
     */
    boolean hasLocator(final boolean position) {
        return position && locator != null;
    }

    /**
     * Example: position false with rotation true gives the rotating matrix with its translation
     * zeroed. Position true with a locator returns the locator whatever rotation is.
     */
    Matrix matrix(final boolean position, final boolean rotation) {
        if (hasLocator(position)) {
            return locator;
        }
        final Matrix actor = rotation ? rotating : fixed;
        if (!position) {
            return actor.withoutTranslation();
        }
        return this.actor ? actor.offset(offset) : actor;
    }

    static final class Matrix {
        static final Matrix IDENTITY = translation(Vec3.ZERO);
        private final float[] values;

        Matrix(final float[] values) {
            if (values.length != 16) {
                throw new IllegalArgumentException("Invalid particle matrix");
            }
            for (final float value : values) {
                if (!Float.isFinite(value)) {
                    throw new IllegalArgumentException("Non-finite particle matrix");
                }
            }
            // Cloned so the caller cannot mutate the stored array later; values() clones again on
            // the way out.
            this.values = values.clone();
        }

        static Matrix translation(final Vec3 position) {
            return new Matrix(new float[]{
                    1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 1, 0,
                    (float) position.x, (float) position.y, (float) position.z, 1
            });
        }

        /**
         * Adds the offset to the translation column and leaves rotation untouched.
         */
        Matrix offset(final Vec3 offset) {
            final float[] translated = this.values.clone();
            translated[12] += (float) offset.x;
            translated[13] += (float) offset.y;
            translated[14] += (float) offset.z;
            return new Matrix(translated);
        }

        static Matrix registry(
                final Vec3 previous,
                final Vec3 current,
                final float previousYaw,
                final float currentYaw,
                final float partialTick,
                final boolean rotation
        ) {
            float angle = 0;
            if (rotation) {
                // Interpolates yaw the short way round. Example: previous 350 and current 10 give
                // delta -160, wrapped to 200, so the step is 20. At partialTick 0.5, yaw is
                // (20*0.5+530)%360 = 180 and angle 0, crossing the 0 degree boundary.
                float delta = (currentYaw - previousYaw + 180) % 360;
                if (delta < 0) {
                    delta += 360;
                }
                float yaw = ((delta - 180) * partialTick + previousYaw + 180) % 360;
                if (yaw < 0) {
                    yaw += 360;
                }
                angle = (yaw - 180) * Mth.DEG_TO_RAD;
            }
            final float cosine = (float) Math.cos(angle);
            final float sine = (float) Math.sin(angle);
            // Each axis is interpolated linearly in float precision.
            final float x = ((float) current.x - (float) previous.x) * partialTick + (float) previous.x;
            final float y = ((float) current.y - (float) previous.y) * partialTick + (float) previous.y;
            final float z = ((float) current.z - (float) previous.z) * partialTick + (float) previous.z;
            // A rotation about the Y axis by angle, with the interpolated position in the
            // translation column.
            return new Matrix(new float[]{
                    cosine, 0.0F, 0.0F - sine, 0,
                    0, 1.0F - cosine + cosine, 0, 0,
                    sine, 0, cosine, 0,
                    x, y, z, 1
            });
        }

        static Matrix actor(final Vec3 position, final float yaw) {
            // The angle is 180 minus yaw, normalised into -180..180 degrees. Example: yaw 90 gives
            // 270%360 = 270, then 90 degrees. Yaw 0 gives -180 degrees, so an actor's fixed matrix
            // is a half turn about Y, not identity.
            float angle = (180.0F - yaw + 180.0F) % 360.0F;
            if (angle < 0.0F) {
                angle += 360.0F;
            }
            angle = (angle - 180.0F) * Mth.DEG_TO_RAD;
            final float cosine = (float) Math.cos(angle);
            final float sine = (float) Math.sin(angle);
            return new Matrix(new float[]{
                    cosine, 0.0F, 0.0F - sine, 0,
                    0, 1.0F - cosine + cosine, 0, 0,
                    sine, 0, cosine, 0,
                    (float) position.x, (float) position.y, (float) position.z, 1
            });
        }

        Vec3 origin() {
            return new Vec3(this.values[12], this.values[13], this.values[14]);
        }

        Matrix withoutTranslation() {
            final float[] copy = this.values.clone();
            copy[12] = copy[13] = copy[14] = 0.0F;
            return new Matrix(copy);
        }

        /**
         * Column-major product this times right; applied to a point, right's transform acts first
         * and this one second.
         */
        Matrix multiply(final Matrix right) {
            final float[] result = new float[16];
            for (int column = 0; column < 4; column++) {
                for (int row = 0; row < 4; row++) {
                    final int offset = column * 4;
                    result[offset + row] = this.values[row] * right.values[offset]
                            + this.values[4 + row] * right.values[offset + 1]
                            + this.values[8 + row] * right.values[offset + 2]
                            + this.values[12 + row] * right.values[offset + 3];
                }
            }
            return new Matrix(result);
        }

        /**
         * Transforms the point in place, including translation, and returns the same vector it was
         * given.
         */
        Vector3f position(final Vector3f value) {
            final float x = value.x;
            final float y = value.y;
            final float z = value.z;
            return value.set(
                    this.values[8] * z + this.values[12] + (this.values[4] * y + this.values[0] * x),
                    this.values[9] * z + this.values[13] + (this.values[5] * y + this.values[1] * x),
                    this.values[10] * z + this.values[14] + (this.values[6] * y + this.values[2] * x)
            );
        }

        /**
         * Same as position but without translation, for transforming directions.
         */
        Vector3f direction(final Vector3f value) {
            final float x = value.x;
            final float y = value.y;
            final float z = value.z;
            return value.set(
                    this.values[8] * z + (this.values[4] * y + this.values[0] * x),
                    this.values[9] * z + (this.values[5] * y + this.values[1] * x),
                    this.values[10] * z + (this.values[6] * y + this.values[2] * x)
            );
        }

        float[] values() {
            return this.values.clone();
        }
    }
}
