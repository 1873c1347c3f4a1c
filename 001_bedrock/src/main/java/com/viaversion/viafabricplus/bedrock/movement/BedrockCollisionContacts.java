package com.viaversion.viafabricplus.bedrock.movement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CollisionContact;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Bedrock's penetration recovery on Java shapes: a body that overlaps colliders by no more than the
 * slack is pushed out while the requested motion is clipped against the rest.
 */
public final class BedrockCollisionContacts {
    /**
     * Overlaps up to a tenth of a block on an axis count as contacts to push out of.
     */
    private static final Position3f SLACK = new Position3f(0.1F, 0.1F, 0.1F);

    private BedrockCollisionContacts() {
    }

    /**
     * Returns null when the body touches no collider within the slack, so the caller keeps its own
     * collision result.
     */
    public static Vec3 recover(final Vec3 requested, final AABB body, final List<VoxelShape> shapes) {
        final List<CollisionContact.Box> boxes = new ArrayList<>();
        for (final VoxelShape shape : shapes) {
            shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> boxes.add(new CollisionContact.Box(
                (float) minX, (float) minY, (float) minZ, (float) maxX, (float) maxY, (float) maxZ
            )));
        }
        final Position3f recovered = CollisionContact.recover(
            new CollisionContact.Box((float) body.minX, (float) body.minY, (float) body.minZ, (float) body.maxX, (float) body.maxY, (float) body.maxZ),
            new Position3f((float) requested.x, (float) requested.y, (float) requested.z),
            boxes,
            SLACK
        );
        return recovered == null ? null : new Vec3(recovered.x(), recovered.y(), recovered.z());
    }
}
