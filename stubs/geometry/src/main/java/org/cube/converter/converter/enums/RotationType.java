// Working replacement of the geometry library's Java rotation style (org.cube.converter).
package org.cube.converter.converter.enums;

/**
 * How Java model elements carry a cube's rotation. POST_1_21_11 writes free x, y and z angles
 * (applied as Rz * Ry * Rx) about an origin.
 */
public enum RotationType {
    POST_1_21_11
}
