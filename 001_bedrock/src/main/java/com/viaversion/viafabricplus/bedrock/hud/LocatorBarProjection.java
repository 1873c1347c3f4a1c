/*
 * Pure helpers for the locator bar: layout sizes, alpha scaling of ARGB colours, a texture-string
 * guard, and project(), which turns a target offset plus camera state into a bar offset and an
 * up/down arrow.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

final class LocatorBarProjection {
    private LocatorBarProjection() {
    }

    /**
     * E.g. size 2 with bar height 5 gives 10 + 2 = 12.
     */
    static float iconExtent(float size, float barHeight) {
        return size * 5f + Math.max(0f, barHeight - 3f);
    }

    static float barWidth(boolean spectator) {
        return spectator ? 180f : 182f;
    }

    /**
     * Scales only the top byte, e.g. 0xFF00FF00 at 0.5 becomes 0x8000FF00; non-finite alpha leaves
     * the colour unchanged.
     */
    static int alpha(int argb, float alpha) {
        if (!Float.isFinite(alpha)) return argb;
        final int source = argb >>> 24 & 0xff;
        final int result = Math.round(source * Math.clamp(alpha, 0f, 1f));
        return (argb & 0x00ff_ffff) | (Math.min(255, Math.max(0, result)) << 24);
    }

    /**
     * Rejects empty strings and those of 1024 or more UTF-8 bytes.
     */
    static boolean drawableTexture(String texture) {
        return !texture.isEmpty() && texture.getBytes(StandardCharsets.UTF_8).length < 1024;
    }

    /** Horizontal bar offset and vertical arrow direction (1 up, -1 down), or null when outside the view. */
    static @Nullable Placement project(
        double dx, double dy, double dz, float cameraX, float cameraZ, float pitch,
        float width, float barHeight, float iconWidth, float verticalFov
    ) {
        // Any non-finite input, or a vertical FOV outside (0, 180), yields null as if the target
        // were outside the view.
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)
            || !Float.isFinite(cameraX) || !Float.isFinite(cameraZ) || !Float.isFinite(pitch)
            || !Float.isFinite(width) || !Float.isFinite(barHeight) || !Float.isFinite(iconWidth)
            || !Float.isFinite(verticalFov)
            || verticalFov <= 0f || verticalFov >= 180f) return null;
        final float horizontalFov = (float) Math.toRadians(60.0);
        float x = (float) dx; float y = (float) dy; float z = (float) dz;
        final float length = (float) Math.sqrt(y * y + x * x + z * z);
        // Near-zero offsets collapse to x = z = 0, where atan2 gives 0.
        if (length < 0.0001f) {
            x = 0f;
            z = 0f;
        } else {
            x /= length;
            z /= length;
        }
        final float yaw = (float) Math.atan2(z, x) - (float) Math.atan2(cameraZ, cameraX);
        final float pi = (float) Math.PI;
        final float turn = pi * 2f;
        // Relative yaw is wrapped into (-pi, pi], e.g. 350 degrees becomes -10.
        float relative = yaw % turn;
        if (relative <= -pi) relative += turn;
        else if (relative > pi) relative -= turn;
        // Targets 60 degrees or more to either side are hidden.
        if (Math.abs(relative) >= horizontalFov) return null;
        final double altitude = Math.atan2(dy, Math.hypot(dx, dz)) + Math.toRadians(pitch);
        // Arrows appear past 85% of half the vertical FOV, e.g. 70 degrees gives 29.75.
        final double exitLimit = Math.toRadians(verticalFov) * 0.5 * 0.85;
        final int verticalDirection = altitude >= exitLimit ? 1 : altitude <= -exitLimit ? -1 : 0;
        // Maps yaw linearly across the bar minus end padding, e.g. 30 degrees with width 182, bar
        // height 5 and icon width 9 gives 0.25 * 166 = 41.5.
        return new Placement(relative / horizontalFov * 0.5f * (width - (barHeight + iconWidth + 2f)), verticalDirection);
    }

    record Placement(float offset, int arrow) {
    }
}
