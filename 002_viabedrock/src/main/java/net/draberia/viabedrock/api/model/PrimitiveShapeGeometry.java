/*
 * Builds wireframe outlines for primitive shapes as a flat float array of line segments, six
 * floats per segment (start x, y, z, then end x, y, z), in coordinates relative to the shape's
 * location. lines picks a builder from the shape's data variant and scales sizes by the shape's
 * scale. Each builder appends segments to a growable Lines buffer, and the trimmed array is then
 * rotated in place. Segment counts are capped at MAX_SEGMENTS. Circles read a precomputed sine
 * table, while the cylinder, ellipsoid and cone builders call Math.sin and Math.cos.
 */
package net.draberia.viabedrock.api.model;

import java.util.Arrays;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ScriptModuleMinecraft_ScriptPrimitiveShapeType;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class PrimitiveShapeGeometry {
    private static final float TWO_PI = (float) (Math.PI * 2D);
    /**
     * Upper bound on every segment count taken from shape data, which caps how many lines one
     * shape can produce.
     */
    private static final int MAX_SEGMENTS = 128;
    // Sine lookup table covering one full turn in 65536 steps
    private static final float[] SINE = new float[65536];

    static {
        for (int i = 0; i < SINE.length; i++) {
            // Entry i holds the sine of i / 65536 of a turn, so entry 16384 is a quarter turn and
            // holds 1.
            SINE[i] = (float) Math.sin(i * Math.PI * 2D / SINE.length);
        }
    }

    private PrimitiveShapeGeometry() {
    }

    /**
     * An unmatched data variant falls to the default branch and yields an empty array, as does a
     * missing type or data.
     */
    public static float[] lines(final PrimitiveShape shape) {
        if (shape.type() == null || shape.data() == null) {
            return new float[0];
        }
        final float scale = shape.scale() == null ? 1F : shape.scale();
        // A missing location counts as the origin; only Line and Arrow use it, subtracting it from
        // their absolute end points, and neither applies scale to that end.
        final Position3f originValue = shape.location() == null ? new Position3f(0F, 0F, 0F) : shape.location();
        final Lines lines = new Lines();
        switch (shape.data()) {
            case PrimitiveShape.Line line -> lines.add(0F, 0F, 0F, line.end().x() - originValue.x(), line.end().y() - originValue.y(), line.end().z() - originValue.z());
            // The bound is the full size: a bound of (2, 4, 6) at scale 1 gives half extents (1,
            // 2, 3), so the box spans -1..1, -2..2 and -3..3.
            case PrimitiveShape.Box box -> box(lines, box.bound().x() * scale / 2F, box.bound().y() * scale / 2F, box.bound().z() * scale / 2F);
            case PrimitiveShape.Segments segments -> {
                // Clamped to 1..128, so 0 or a negative count still draws one segment per ring,
                // and 500 draws 128.
                final int divisions = Math.min(Math.max(segments.segments(), 1), MAX_SEGMENTS);
                // One ring of radius scale in the XZ plane (normal +Y); a Sphere adds rings in the
                // XY and YZ planes, giving three great circles.
                circle(lines, 0F, 0F, 0F, scale, 0F, 1F, 0F, divisions);
                if (shape.type() == ScriptModuleMinecraft_ScriptPrimitiveShapeType.Sphere) {
                    circle(lines, 0F, 0F, 0F, scale, 0F, 0F, 1F, divisions);
                    circle(lines, 0F, 0F, 0F, scale, 1F, 0F, 0F, divisions);
                }
            }
            case PrimitiveShape.Arrow arrow -> arrow(lines, arrow, originValue);
            // A count of zero or less makes the cylinder, ellipsoid and cone loops add nothing.
            case PrimitiveShape.Cylinder cylinder -> cylinder(lines, cylinder.radiusX() * scale, cylinder.radiusZ() * scale, cylinder.height() * scale, Math.min(cylinder.segments(), MAX_SEGMENTS));
            case PrimitiveShape.Pyramid pyramid -> {
                final float width = pyramid.width() * scale;
                // Depth falls back to the width, so width 2 with no depth at scale 3 gives a 6 by
                // 6 base.
                pyramid(lines, width, pyramid.depth() == null ? width : pyramid.depth() * scale, pyramid.height() * scale);
            }
            case PrimitiveShape.Ellipsoid ellipsoid -> ellipsoid(lines, ellipsoid.radii().x() * scale, ellipsoid.radii().y() * scale, ellipsoid.radii().z() * scale, Math.min(ellipsoid.segments(), MAX_SEGMENTS));
            case PrimitiveShape.Cone cone -> cone(lines, cone.radiusX() * scale, cone.radiusZ() * scale, cone.height() * scale, Math.min(cone.segments(), MAX_SEGMENTS));
            default -> {}
        }
        final float[] result = lines.toArray();
        // Rotation runs on the finished array, so it turns every builder's output about the
        // shape's location, which is the origin of these coordinates.
        if (shape.rotation() != null) {
            rotate(result, shape.rotation());
        }
        return result;
    }

    /**
     * Adds the 12 edges of a box centred on the origin with half extents x, y, z. Bits 0 and 1 of
     * corner pick a sign pair, and each pass adds one edge along Z, one along X and one along Y.
     * For corner 2 the Z edge runs from (-x, y, -z) to (-x, y, z).
     */
    private static void box(final Lines lines, final float x, final float y, final float z) {
        for (int corner = 0; corner < 4; corner++) {
            final float cornerX = (corner & 1) == 0 ? -x : x;
            final float cornerY = (corner & 2) == 0 ? -y : y;
            lines.add(cornerX, cornerY, -z, cornerX, cornerY, z);
            final float lineY = (corner & 1) == 0 ? -y : y;
            final float lineZ = (corner & 2) == 0 ? -z : z;
            lines.add(-x, lineY, lineZ, x, lineY, lineZ);
            final float lineX = (corner & 1) == 0 ? -x : x;
            final float lineBoxZ = (corner & 2) == 0 ? -z : z;
            lines.add(lineX, -y, lineBoxZ, lineX, y, lineBoxZ);
        }
    }

    /**
     * Adds one line per segment around a circle lying in the plane perpendicular to the normal,
     * which must be unit length for the radius to come out exact. The in-plane axes are first =
     * normal × helper and second = first × normal, both of length firstLength, so each point is
     * scaled by radius / firstLength.
     */
    private static void circle(final Lines lines, final float centerX, final float centerY, final float centerZ, final float radius, final float normalX, final float normalY, final float normalZ, final int segments) {
        final float absX = Math.abs(normalX);
        final float absY = Math.abs(normalY);
        final float absZ = Math.abs(normalZ);
        // The helper is the axis where the normal is smallest, so it cannot be parallel to a unit
        // normal; for normal (0, 1, 0) it is Z, giving first = (1, 0, 0) and second = (0, 0, 1).
        final float orthogonalX = absX < absY && absX < absZ ? 1F : 0F;
        final float orthogonalY = absY <= absX && absY < absZ ? 1F : 0F;
        final float orthogonalZ = absZ <= absX && absZ <= absY ? 1F : 0F;
        final float firstX = normalY * orthogonalZ - normalZ * orthogonalY;
        final float firstY = normalZ * orthogonalX - normalX * orthogonalZ;
        final float firstZ = normalX * orthogonalY - normalY * orthogonalX;
        final float firstLength = (float) Math.sqrt(firstX * firstX + firstY * firstY + firstZ * firstZ);
        final float secondX = firstY * normalZ - firstZ * normalY;
        final float secondY = firstZ * normalX - firstX * normalZ;
        final float secondZ = firstX * normalY - firstY * normalX;
        final float step = TWO_PI / segments;
        float previousX = 0F;
        float previousY = 0F;
        float previousZ = 0F;
        // Runs segments + 1 points so the last one returns to angle 2π and closes the ring; line k
        // starts at point k, an order arrow relies on.
        for (int segment = 0; segment <= segments; segment++) {
            final float angle = segment * step;
            final float cosine = cosine(angle) * radius / firstLength;
            final float sine = sine(angle) * radius / firstLength;
            final float x = centerX + firstX * cosine + secondX * sine;
            final float y = centerY + firstY * cosine + secondY * sine;
            final float z = centerZ + firstZ * cosine + secondZ * sine;
            if (segment > 0) {
                lines.add(previousX, previousY, previousZ, x, y, z);
            }
            previousX = x;
            previousY = y;
            previousZ = z;
        }
    }

    /**
     * Adds a shaft from the origin to the relative end and, when the shaft has length, a cone head
     * with its tip at the end. With end (0, 5, 0), origin zero and defaults, the head base centre
     * is (0, 4, 0) and the ring's first vertex is (0.5, 4, 0).
     */
    private static void arrow(final Lines lines, final PrimitiveShape.Arrow arrow, final Position3f originValue) {
        final Position3f endValue = arrow.end() == null ? originValue : arrow.end();
        final float endX = endValue.x() - originValue.x();
        final float endY = endValue.y() - originValue.y();
        final float endZ = endValue.z() - originValue.z();
        final float norm = (float) Math.sqrt(endX * endX + endY * endY + endZ * endZ);
        // The head needs a direction, so it is skipped at zero length; this also keeps norm out of
        // a division.
        if (norm > 0F) {
            final float directionX = endX / norm;
            final float directionY = endY / norm;
            final float directionZ = endZ / norm;
            final float headLength = arrow.headLength() == null ? 1F : arrow.headLength();
            final float headRadius = arrow.headRadius() == null ? 0.5F : arrow.headRadius();
            // Head sides default to 4 and are clamped to 3..128.
            final int headSegments = Math.min(Math.max(arrow.headSegments() == null ? 4 : arrow.headSegments(), 3), MAX_SEGMENTS);
            final float baseX = endX - directionX * headLength;
            final float baseY = endY - directionY * headLength;
            final float baseZ = endZ - directionZ * headLength;
            final int firstLine = lines.size();
            circle(lines, baseX, baseY, baseZ, headRadius, directionX, directionY, directionZ, headSegments);
            for (int segment = 0; segment < headSegments; segment++) {
                // Line firstLine + segment starts at ring vertex segment; each vertex gets an edge
                // to the tip and a spoke to the base centre.
                final float[] circleStart = lines.start(firstLine + segment);
                lines.add(circleStart[0], circleStart[1], circleStart[2], endX, endY, endZ);
                lines.add(circleStart[0], circleStart[1], circleStart[2], baseX, baseY, baseZ);
            }
        }
        // Added last for every arrow, even one of zero length.
        lines.add(0F, 0F, 0F, endX, endY, endZ);
    }

    /**
     * Top and bottom rings at ±height/2 with separate X and Z radii, plus a vertical line at every
     * fourth vertex; 16 segments give 16 + 16 + 4 lines, with verticals at 0°, 90°, 180° and 270°.
     */
    private static void cylinder(final Lines lines, final float radiusX, final float radiusZ, final float height, final int segments) {
        final float halfHeight = height / 2F;
        for (int segment = 0; segment < segments; segment++) {
            final float firstAngle = segment / (float) segments * TWO_PI;
            final float secondAngle = (segment + 1) / (float) segments * TWO_PI;
            final float x0 = (float) Math.cos(firstAngle) * radiusX;
            final float z0 = (float) Math.sin(firstAngle) * radiusZ;
            final float x1 = (float) Math.cos(secondAngle) * radiusX;
            final float z1 = (float) Math.sin(secondAngle) * radiusZ;
            lines.add(x0, halfHeight, z0, x1, halfHeight, z1);
            lines.add(x0, -halfHeight, z0, x1, -halfHeight, z1);
        }
        for (int segment = 0; segment < segments; segment += 4) {
            final float angle = segment / (float) segments * TWO_PI;
            final float x = (float) Math.cos(angle) * radiusX;
            final float z = (float) Math.sin(angle) * radiusZ;
            lines.add(x, halfHeight, z, x, -halfHeight, z);
        }
    }

    /**
     * Base rectangle at y = -height/2 and apex at (0, height/2, 0). Corners run in order around
     * the rim, so (corner + 1) % 4 closes the base back to the first corner.
     */
    private static void pyramid(final Lines lines, final float width, final float depth, final float height) {
        final float widthHalf = width / 2F;
        final float depthHalf = depth / 2F;
        final float bottomY = -height / 2F;
        final float[][] corners = {{-widthHalf, -depthHalf}, {widthHalf, -depthHalf}, {widthHalf, depthHalf}, {-widthHalf, depthHalf}};
        for (int corner = 0; corner < 4; corner++) {
            final float[] first = corners[corner];
            final float[] second = corners[(corner + 1) % 4];
            lines.add(first[0], bottomY, first[1], second[0], bottomY, second[1]);
        }
        for (final float[] corner : corners) {
            lines.add(0F, -bottomY, 0F, corner[0], bottomY, corner[1]);
        }
    }

    /**
     * Samples segments rows of theta, from 0 at +Y to π, and twice as many columns of phi around
     * Y. Every fourth row becomes a ring and every fourth column a meridian: 8 segments give rings
     * at theta 0 and π/2, and meridians at phi 0, π/2, π and 3π/2, each in 8 pieces.
     */
    private static void ellipsoid(final Lines lines, final float radiusX, final float radiusY, final float radiusZ, final int segments) {
        final int columns = segments * 2;
        for (int row = 0; row < segments; row++) {
            final float firstTheta = row / (float) segments * (float) Math.PI;
            final float secondTheta = (row + 1) / (float) segments * (float) Math.PI;
            for (int column = 0; column < columns; column++) {
                final float firstPhi = column / (float) columns * (float) Math.PI * 2F;
                final float secondPhi = (column + 1) / (float) columns * (float) Math.PI * 2F;
                if ((row & 3) == 0) {
                    lines.add(ellipsoidPoint(firstTheta, firstPhi, radiusX, radiusY, radiusZ), ellipsoidPoint(firstTheta, secondPhi, radiusX, radiusY, radiusZ));
                }
                if ((column & 3) == 0) {
                    lines.add(ellipsoidPoint(firstTheta, firstPhi, radiusX, radiusY, radiusZ), ellipsoidPoint(secondTheta, firstPhi, radiusX, radiusY, radiusZ));
                }
            }
        }
    }

    /**
     * Y is the polar axis: theta 0 gives (0, radiusY, 0), and theta π/2 with phi 0 gives (radiusX,
     * 0, 0).
     */
    private static float[] ellipsoidPoint(final float theta, final float phi, final float radiusX, final float radiusY, final float radiusZ) {
        final float sinTheta = (float) Math.sin(theta);
        return new float[]{radiusX * sinTheta * (float) Math.cos(phi), radiusY * (float) Math.cos(theta), radiusZ * sinTheta * (float) Math.sin(phi)};
    }

    /**
     * Apex at (0, height/2, 0) over an elliptical ring at -height/2; each step adds a slant line
     * and a ring edge, so the cone has 2 × segments lines.
     */
    private static void cone(final Lines lines, final float radiusX, final float radiusZ, final float height, final int segments) {
        final float halfHeight = height / 2F;
        for (int segment = 0; segment < segments; segment++) {
            final float firstAngle = segment / (float) segments * TWO_PI;
            final float secondAngle = (segment + 1) / (float) segments * TWO_PI;
            final float x0 = (float) Math.cos(firstAngle) * radiusX;
            final float z0 = (float) Math.sin(firstAngle) * radiusZ;
            lines.add(0F, halfHeight, 0F, x0, -halfHeight, z0);
            lines.add(x0, -halfHeight, z0, (float) Math.cos(secondAngle) * radiusX, -halfHeight, (float) Math.sin(secondAngle) * radiusZ);
        }
    }

    /**
     * Rotates every endpoint in place about the origin by angles in degrees, Z first, then Y, then
     * X. Rotation (0, 0, 90) maps (1, 0, 0) to (0, 1, 0).
     */
    private static void rotate(final float[] lines, final Position3f rotationValue) {
        final double x = Math.toRadians(rotationValue.x());
        final double y = Math.toRadians(rotationValue.y());
        final double z = Math.toRadians(rotationValue.z());
        final double cosX = Math.cos(x);
        final double sinX = Math.sin(x);
        final double cosY = Math.cos(y);
        final double sinY = Math.sin(y);
        final double cosZ = Math.cos(z);
        final double sinZ = Math.sin(z);
        for (int index = 0; index < lines.length; index += 3) {
            final double zx = lines[index] * cosZ - lines[index + 1] * sinZ;
            final double zy = lines[index] * sinZ + lines[index + 1] * cosZ;
            final double zz = lines[index + 2];
            final double yx = zx * cosY + zz * sinY;
            final double yz = -zx * sinY + zz * cosY;
            final double xy = zy * cosX - yz * sinX;
            final double xz = zy * sinX + yz * cosX;
            lines[index] = (float) yx;
            lines[index + 1] = (float) xy;
            lines[index + 2] = (float) xz;
        }
    }

    private static float sine(final float radians) {
        // 10430.378 is 65536 / 2π, turning radians into table steps; the 0xFFFF mask wraps any
        // angle into range, negatives included.
        return SINE[(int) (radians * 10430.378F) & 0xFFFF];
    }

    private static float cosine(final float radians) {
        // Adding 16384 steps, a quarter turn, gives cosine from the sine table, since cos(a) =
        // sin(a + π/2).
        return SINE[(int) (radians * 10430.378F + 16384F) & 0xFFFF];
    }

    private static final class Lines {
        /**
         * Room for 8 segments to start; capacity stays a multiple of 6 when doubled, so one
         * doubling always fits the next segment.
         */
        private float[] data = new float[8 * 6];
        private int size;

        private void add(final float x0, final float y0, final float z0, final float x1, final float y1, final float z1) {
            if (this.size + 6 > this.data.length) {
                this.data = Arrays.copyOf(this.data, this.data.length * 2);
            }
            this.data[this.size++] = x0;
            this.data[this.size++] = y0;
            this.data[this.size++] = z0;
            this.data[this.size++] = x1;
            this.data[this.size++] = y1;
            this.data[this.size++] = z1;
        }

        private void add(final float[] first, final float[] second) {
            this.add(first[0], first[1], first[2], second[0], second[1], second[2]);
        }

        /**
         * Counts segments rather than floats; arrow reads it as the index of the next line to be
         * added.
         */
        private int size() {
            return this.size / 6;
        }

        private float[] start(final int index) {
            return new float[]{this.data[index * 6], this.data[index * 6 + 1], this.data[index * 6 + 2]};
        }

        /**
         * Trims to the filled floats, so the length is 6 × size().
         */
        private float[] toArray() {
            return Arrays.copyOf(this.data, this.size);
        }
    }
}
