// Working replacement of the packet library's EulerAngle: three rotation angles in degrees.
package com.viaversion.viaversion.api.minecraft;

public record EulerAngle(float x, float y, float z) {
}
