package net.draberia.viabedrock.protocol.model;

/**
 * A rotation of pitch (x) and yaw (y).
 */
public record Position2f(float x, float y) {
}
