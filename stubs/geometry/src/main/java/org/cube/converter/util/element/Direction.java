// Working replacement of the geometry library's face direction (org.cube.converter).
package org.cube.converter.util.element;

/**
 * The six faces of a cube, named as in Bedrock per-face UV and Java model faces.
 */
public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
