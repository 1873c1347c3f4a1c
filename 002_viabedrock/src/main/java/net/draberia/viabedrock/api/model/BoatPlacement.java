/*
 * Finds the water block a player would target when placing a boat, by walking the block grid along
 * the look direction from the eye. waterHit steps cell by cell and asks the supplied function for
 * each block's identifier. It stops at the first water, the first block that is neither air nor
 * unknown, or the reach limit.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.function.Function;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class BoatPlacement {

    private BoatPlacement() {
    }

    /**
     * Matches by identifier suffix, so any item ending in _boat or _raft qualifies, alongside the
     * plain minecraft:boat.
     */
    public static boolean isBoat(final String itemIdentifier) {
        return itemIdentifier != null && (itemIdentifier.equals("minecraft:boat") || itemIdentifier.endsWith("_boat") || itemIdentifier.endsWith("_raft"));
    }

    public static Hit waterHit(final Position3f eye, final float yaw, final float pitch, final float reach, final Function<BlockPosition, String> blocks) {
        final double yawRadians = Math.toRadians(yaw);
        final double pitchRadians = Math.toRadians(pitch);
        // Yaw 0 looks toward +z and positive pitch looks down, which is why dx and dy are negated.
        final double dx = -Math.sin(yawRadians) * Math.cos(pitchRadians);
        final double dy = -Math.sin(pitchRadians);
        final double dz = Math.cos(yawRadians) * Math.cos(pitchRadians);
        int x = (int) Math.floor(eye.x());
        int y = (int) Math.floor(eye.y());
        int z = (int) Math.floor(eye.z());
        final int stepX = dx > 0 ? 1 : -1;
        final int stepY = dy > 0 ? 1 : -1;
        final int stepZ = dz > 0 ? 1 : -1;
        // delta is the ray length needed to cross one whole cell on that axis; next is the length
        // to the first boundary, e.g. eye.x 2.3 with dx 0.5 gives deltaX 2 and nextX (3 - 2.3) * 2
        // = 1.4.
        final double deltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        final double deltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        final double deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        double nextX = dx == 0 ? Double.POSITIVE_INFINITY : (stepX > 0 ? x + 1 - eye.x() : eye.x() - x) * deltaX;
        double nextY = dy == 0 ? Double.POSITIVE_INFINITY : (stepY > 0 ? y + 1 - eye.y() : eye.y() - y) * deltaY;
        double nextZ = dz == 0 ? Double.POSITIVE_INFINITY : (stepZ > 0 ? z + 1 - eye.z() : eye.z() - z) * deltaZ;

        // Each iteration moves into the neighbouring cell whose boundary is nearest, so the eye's
        // own cell is never tested. face names the side crossed: +y reports 0, -y 1, +z 2, -z 3,
        // +x 4, -x 5.
        while (true) {
            final double distance;
            final int face;
            if (nextX <= nextY && nextX <= nextZ) {
                distance = nextX;
                x += stepX;
                nextX += deltaX;
                face = stepX > 0 ? 4 : 5;
            } else if (nextY <= nextZ) {
                distance = nextY;
                y += stepY;
                nextY += deltaY;
                face = stepY > 0 ? 0 : 1;
            } else {
                distance = nextZ;
                z += stepZ;
                nextZ += deltaZ;
                face = stepZ > 0 ? 2 : 3;
            }
            if (distance > reach) return null;
            final BlockPosition position = new BlockPosition(x, y, z);
            final String block = blocks.apply(position);
            if ("minecraft:water".equals(block) || "minecraft:flowing_water".equals(block)) {
                // click is the entry point relative to the cell's minimum corner.
                return new Hit(position, face, new Position3f((float) (eye.x() + dx * distance - x), (float) (eye.y() + dy * distance - y), (float) (eye.z() + dz * distance - z)));
            }
            // A null block is treated like air and the ray continues.
            if (block != null && !"minecraft:air".equals(block)) return null;
        }
    }

    public record Hit(BlockPosition position, int face, Position3f click) {
    }
}
