// Working replacement of the packet library's Quaternion: a rotation as four floats.
package com.viaversion.viaversion.api.minecraft;

public record Quaternion(float x, float y, float z, float w) {
}
