// Stand-in for the game's class net.minecraft.world.entity.projectile.ProjectileUtil.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static EntityHitResult getEntityHitResult(final Entity shooter, final Vec3 from, final Vec3 to, final AABB box,
                                                     final Predicate<Entity> filter, final double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitLocation = null;
        for (final Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            final AABB bounds = entity.getBoundingBox().inflate(entity.getPickRadius());
            final Optional<Vec3> clip = bounds.clip(from, to);
            if (bounds.contains(from)) {
                if (best >= 0.0) {
                    hitEntity = entity;
                    hitLocation = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                final double distance = from.distanceToSqr(clip.get());
                if (distance < best || best == 0.0) {
                    if (entity.getRootVehicle() == shooter.getRootVehicle()) {
                        if (best == 0.0) {
                            hitEntity = entity;
                            hitLocation = clip.get();
                        }
                    } else {
                        hitEntity = entity;
                        hitLocation = clip.get();
                        best = distance;
                    }
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitLocation);
    }
}
