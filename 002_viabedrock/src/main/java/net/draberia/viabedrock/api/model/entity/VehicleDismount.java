/*
 * Computes where riders sit, where their eyes are, and where they can get off a vehicle. Seat
 * offsets per vehicle type are chosen by seat index and current rider count, then rotated by body
 * yaw. exit tries nine whole-block shifts ordered by movement direction. For each shift it finds a
 * floor and returns the first spot where a rider-sized box overlaps no collision box. fallback
 * lifts boats slightly and gives null for other types.
 */
package net.draberia.viabedrock.api.model.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class VehicleDismount {

    /**
     * Shrinks the test box on every side, so a rider only touching a floor or wall, such as feet
     * resting exactly on a block top, does not count as overlapping it.
     */
    private static final float CONTACT_TOLERANCE = 1.0E-5F;
    private static final float BOAT_SEATED_FEET = 0.301F;
    private static final Set<String> BOATS = Set.of("minecraft:boat", "minecraft:chest_boat");
    /**
     * Offsets are in the vehicle's unrotated frame, and each list is in seat-index order.
     */
    private static final Map<String, List<Seat>> SEATS = Map.ofEntries(
        single("minecraft:horse", 1.1F, -0.2F),
        single("minecraft:donkey", 0.925F, -0.2F),
        single("minecraft:mule", 0.975F, -0.2F),
        single("minecraft:skeleton_horse", 1.2F, -0.2F),
        single("minecraft:zombie_horse", 1.1F, -0.2F),
        single("minecraft:llama", 1.17F, -0.3F),
        single("minecraft:trader_llama", 1.17F, -0.3F),
        single("minecraft:pig", 0.63F, 0.0F),
        single("minecraft:minecart", -0.2F, 0.0F),
        single("minecraft:strider", 1.7F, 0.0F),
        single("minecraft:nautilus", 0.925F, 0.0F),
        single("minecraft:zombie_nautilus", 0.925F, 0.0F),
        Map.entry("minecraft:camel", List.of(
            new Seat(0, 2, 0.0F, 1.905F, 0.5F),
            new Seat(1, 2, 0.0F, 1.905F, -0.5F)
        )),
        Map.entry("minecraft:camel_husk", List.of(
            new Seat(0, 2, 0.0F, 1.905F, 0.5F),
            new Seat(1, 2, 0.0F, 1.905F, -0.5F)
        )),
        Map.entry("minecraft:happy_ghast", List.of(
            new Seat(0, 4, 0.0F, 3.8F, 1.7F),
            new Seat(1, 4, -1.7F, 3.8F, 0.0F),
            new Seat(2, 4, 0.0F, 3.8F, -1.7F),
            new Seat(3, 4, 1.7F, 3.8F, 0.0F)
        )),
        Map.entry("minecraft:boat", List.of(
            new Seat(0, 1, 0.0F, -0.2F, 0.0F),
            new Seat(2, 2, 0.2F, -0.2F, 0.0F),
            new Seat(2, 2, -0.6F, -0.2F, 0.0F)
        )),
        Map.entry("minecraft:chest_boat", List.of(new Seat(0, 1, 0.2F, -0.2F, 0.0F)))
    );
    // Height of a seated rider's eye above the seat position.
    private static final float RIDER_EYE_ABOVE_SEAT = 1.22F;

    private VehicleDismount() {
    }

    /**
     * With no matching seat the vehicle position is returned as is; otherwise only the rotated
     * horizontal offset is applied, since seat.y is not used here.
     */
    public static Position3f seat(final String vehicleType, final Position3f vehiclePosition, final float bodyYaw, final int seatIndex, final int riderCount) {
        final Seat seat = seatFor(vehicleType, seatIndex, riderCount);
        return seat == null ? vehiclePosition : turned(seat, vehiclePosition, bodyYaw, 0);
    }

    /**
     * Unlike seat, this yields null when no seat matches, and it lifts the point by seat height
     * plus eye height, e.g. 1.905 + 1.22 = 3.125 for a camel.
     */
    public static Position3f riderEye(final String vehicleType, final Position3f vehiclePosition, final float bodyYaw, final int seatIndex, final int riderCount) {
        final Seat seat = seatFor(vehicleType, seatIndex, riderCount);
        return seat == null ? null : turned(seat, vehiclePosition, bodyYaw, seat.y + RIDER_EYE_ABOVE_SEAT);
    }

    private static Seat seatFor(final String vehicleType, final int seatIndex, final int riderCount) {
        final List<Seat> seats = SEATS.get(vehicleType);
        if (seats == null || seatIndex < 0) {
            return null;
        }
        int candidateIndex = 0;
        for (final Seat seat : seats) {
            // Only seats valid for riderCount are counted. A two-rider boat maps index 0 to the x
            // 0.2 seat and index 1 to x -0.6, and a camel with one rider matches nothing.
            if (riderCount >= seat.minRiders && riderCount <= seat.maxRiders && candidateIndex++ == seatIndex) {
                return seat;
            }
        }
        return null;
    }

    private static Position3f turned(final Seat seat, final Position3f vehiclePosition, final float bodyYaw, final float yOffset) {
        // Rotates the local offset by the negated yaw: at yaw 90, cos is 0 and sin is -1, so
        // offset (0, 0.5) becomes x -0.5, z 0.
        final double radians = Math.toRadians(-bodyYaw);
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);
        return new Position3f(
            (float) (vehiclePosition.x() + seat.x * cos + seat.z * sin),
            vehiclePosition.y() + yOffset,
            (float) (vehiclePosition.z() + seat.z * cos - seat.x * sin)
        );
    }

    public static Position3f exit(final Position3f vehiclePosition, final Position3f movementDirection, final float width, final float height, final ActorStepSounds.ShapeLookup shapes) {
        // Candidates keep the vehicle's fractional x and z and shift by whole blocks, and a floor
        // is sought only in this layer and the one below.
        final int layer = floor(vehiclePosition.y());
        for (final int[] offset : offsets(movementDirection)) {
            final float x = vehiclePosition.x() + offset[0];
            final float z = vehiclePosition.z() + offset[1];
            final float floor = floorHeight(shapes, floor(x), layer, floor(z));
            // A floor at 1 or higher would mean stepping up a whole block, so that spot is
            // dropped.
            if (Float.isInfinite(floor) || floor >= 1) {
                continue;
            }
            final float y = layer + floor;
            if (fits(shapes,
                x - width / 2, y, z - width / 2,
                x + width / 2, y + height, z + width / 2)) {
                return new Position3f(x, y, z);
            }
        }
        return null;
    }

    public static Position3f fallback(final String vehicleType, final Position3f vehiclePosition) {
        return BOATS.contains(vehicleType) ? vehiclePosition.add(0, BOAT_SEATED_FEET, 0) : null;
    }

    static int[][] offsets(final Position3f movementDirection) {
        int dismountX = -1;
        int dismountZ = 0;
        // Only a candidate with a positive component along the movement can win. Zero movement
        // keeps the default (-1, 0), and ties keep the earlier candidate.
        float bestScore = Float.MIN_VALUE;
        for (final int[] candidate : new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}}) {
            final float score = candidate[0] * movementDirection.x() + candidate[1] * movementDirection.z();
            if (score > bestScore) {
                bestScore = score;
                dismountX = candidate[0];
                dismountZ = candidate[1];
            }
        }
        final int sideX = -dismountZ;
        final int sideZ = dismountX;
        // For movement along +z, dismount is (0, 1) and side is (-1, 0). That gives the sides
        // (-1,0) and (1,0), then the rear diagonals, then the front diagonals, then (0,-1), then
        // (0,1), and last the vehicle's own column.
        return new int[][]{
            {sideX, sideZ}, {-sideX, -sideZ},
            {sideX - dismountX, sideZ - dismountZ},
            {-sideX - dismountX, -sideZ - dismountZ},
            {sideX + dismountX, sideZ + dismountZ},
            {-sideX + dismountX, -sideZ + dismountZ},
            {-dismountX, -dismountZ}, {dismountX, dismountZ}, {0, 0}
        };
    }

    private static float floorHeight(final ActorStepSounds.ShapeLookup shapes, final int x, final int layer, final int z) {
        final float top = top(shapes.boxesAt(x, layer, z));
        if (!Float.isInfinite(top)) {
            return top;
        }
        final float below = top(shapes.boxesAt(x, layer - 1, z));
        // Boxes below count only if they reach that block's top. A full block gives 0 and a
        // 1.5-high box gives 0.5; anything lower leaves no floor.
        return below >= 1 ? below - 1 : Float.NEGATIVE_INFINITY;
    }

    /**
     * Boxes are six floats each, and index + 4 is read as the box top within its block.
     */
    private static float top(final float[] boxes) {
        float top = Float.NEGATIVE_INFINITY;
        if (boxes != null) {
            for (int index = 0; index < boxes.length; index += 6) {
                top = Math.max(top, boxes[index + 4]);
            }
        }
        return top;
    }

    private static boolean fits(final ActorStepSounds.ShapeLookup shapes, final float minX, final float minY, final float minZ, final float maxX, final float maxY, final float maxZ) {
        final float x0 = minX + CONTACT_TOLERANCE;
        final float y0 = minY + CONTACT_TOLERANCE;
        final float z0 = minZ + CONTACT_TOLERANCE;
        final float x1 = maxX - CONTACT_TOLERANCE;
        final float y1 = maxY - CONTACT_TOLERANCE;
        final float z1 = maxZ - CONTACT_TOLERANCE;
        for (int x = floor(x0); x <= floor(x1); x++) {
            // Starts one layer lower so boxes rising out of the block underneath are still tested.
            for (int y = floor(y0) - 1; y <= floor(y1); y++) {
                for (int z = floor(z0); z <= floor(z1); z++) {
                    final float[] boxes = shapes.boxesAt(x, y, z);
                    if (boxes == null) {
                        continue;
                    }
                    for (int index = 0; index < boxes.length; index += 6) {
                        // Adding the block coordinates moves the block-relative boxes into world
                        // space for the strict three-axis overlap test.
                        if (boxes[index] + x < x1 && boxes[index + 3] + x > x0
                            && boxes[index + 1] + y < y1 && boxes[index + 4] + y > y0
                            && boxes[index + 2] + z < z1 && boxes[index + 5] + z > z0) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static int floor(final float value) {
        return (int) Math.floor(value);
    }

    private static Map.Entry<String, List<Seat>> single(final String type, final float y, final float z) {
        return Map.entry(type, List.of(new Seat(0, Integer.MAX_VALUE, 0, y, z)));
    }

    /**
     * minRiders and maxRiders are an inclusive range of total riders for which the seat exists.
     */
    private record Seat(int minRiders, int maxRiders, float x, float y, float z) {
    }

}
