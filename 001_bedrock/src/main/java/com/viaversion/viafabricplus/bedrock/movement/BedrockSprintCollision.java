package com.viaversion.viafabricplus.bedrock.movement;

/// Decides whether a wall stops sprinting.
///
/// The larger requested horizontal component identifies the tested axis; sprinting is blocked when
/// the actual displacement on that axis stays below `MIN_DISPLACEMENT`.
public final class BedrockSprintCollision {

    private static final float MIN_DISPLACEMENT = 0.00005F;

    private BedrockSprintCollision() {
    }

    public static boolean blocksSprint(final double requestedX, final double requestedZ, final double movedX, final double movedZ) {
        final double x = Math.abs(requestedX), z = Math.abs(requestedZ);
        // The smaller requested axis is never tested. Equal magnitudes, including a zero request,
        // never block sprinting.
        return z > x && Math.abs(movedZ) < MIN_DISPLACEMENT || (x > z && Math.abs(movedX) < MIN_DISPLACEMENT);
    }
}
