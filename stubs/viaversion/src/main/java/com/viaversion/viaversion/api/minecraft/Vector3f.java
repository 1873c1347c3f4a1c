// Working replacement of the packet library's Vector3f: three floats.
package com.viaversion.viaversion.api.minecraft;

public record Vector3f(float x, float y, float z) {
}
