// Stand-in for the game library's Axis (plain, no GPU/window/sound).
package com.mojang.math;

import org.joml.Quaternionf;

public enum Axis {
    XN(-1.0F, 0.0F, 0.0F),
    XP(1.0F, 0.0F, 0.0F),
    YN(0.0F, -1.0F, 0.0F),
    YP(0.0F, 1.0F, 0.0F),
    ZN(0.0F, 0.0F, -1.0F),
    ZP(0.0F, 0.0F, 1.0F);

    private final float x;
    private final float y;
    private final float z;

    Axis(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Quaternionf rotation(final float radians) {
        return new Quaternionf().rotationAxis(radians, this.x, this.y, this.z);
    }

    public Quaternionf rotationDegrees(final float degrees) {
        return this.rotation(degrees * ((float) Math.PI / 180.0F));
    }
}
