// Working replacement of the packet library's Vector3d: three doubles.
package com.viaversion.viaversion.api.minecraft;

public record Vector3d(double x, double y, double z) {

    public static final Vector3d ZERO = new Vector3d(0, 0, 0);
}
