/*
 * Carries a spline camera request and evaluates positions along it. read checks the two leading
 * var-ints, bounds the point count by the bytes still present, reads the points, then the trailing
 * duration, and refuses leftover bytes. write emits the same order. The compact constructor copies
 * the list and rejects an empty one, so at can always fall back to the first point. at maps
 * overall progress onto one segment and blends four neighbouring points with a Catmull-Rom
 * formula, repeating an end point where a neighbour would fall outside the list.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * A FREE camera request with the same sequence that travels a smooth path through points over
 * duration seconds, carried on CHANNEL.
 */
public record CameraSplineState(long sequence, List<CameraPose.Vector> points, float duration) {

    public static final String CHANNEL = "viabedrock:camera_spline_v1";
    public static final Type<CameraSplineState> TYPE = new Type<>(CameraSplineState.class) {
        @Override
        public CameraSplineState read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported camera spline");
            }
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // 12 bytes per point must still be there, so a bad count fails before allocating.
            if (count < 1 || count > buffer.readableBytes() / 12) {
                throw new IllegalArgumentException("Invalid camera spline points");
            }
            final List<CameraPose.Vector> points = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                points.add(CameraPositionState.readVector(buffer));
            }
            // Duration comes after the points on the wire, so it is read last, and the record is
            // built before the leftover-byte check.
            final CameraSplineState state = new CameraSplineState(sequence, points, buffer.readFloat());
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected camera spline fields");
            }
            return state;
        }

        @Override
        public void write(final ByteBuf buffer, final CameraSplineState value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.points.size());
            value.points.forEach(point -> CameraPositionState.writeVector(buffer, point));
            buffer.writeFloat(value.duration);
        }
    };

    public CameraSplineState {
        // The copy is unmodifiable and detached from the caller's list. List.copyOf also throws
        // NullPointerException on a null point.
        points = List.copyOf(points);
        if (points.isEmpty()) {
            throw new IllegalArgumentException("A camera spline needs a point");
        }
    }

    /**
     * The point at progress t (0..1) on a Catmull-Rom curve through the points, spread evenly by
     * segment.
     */
    CameraPose.Vector at(final float t) {
        // There is one segment fewer than points, so a single point is returned for any t.
        final int segments = this.points.size() - 1;
        if (segments == 0) {
            return this.points.getFirst();
        }
        // With 5 points there are 4 segments. For t = 0.6, u = 2.4, so i = 2 and s = 0.4, which
        // blends points 1, 2, 3 and 4.
        final float u = Math.clamp(t, 0F, 1F) * segments;
        // At t = 1, u equals segments. Capping i keeps p2 inside the list: with 4 segments, i = 3
        // and s = 1, which lands on the last point.
        final int i = Math.min((int) u, segments - 1);
        final float s = u - i;
        // At the ends the missing neighbour is the end point itself: segment 0 uses p0 = p1, and
        // the last segment uses p3 = p2, since index segments is the last point.
        final CameraPose.Vector p0 = this.points.get(Math.max(i - 1, 0));
        final CameraPose.Vector p1 = this.points.get(i);
        final CameraPose.Vector p2 = this.points.get(i + 1);
        final CameraPose.Vector p3 = this.points.get(Math.min(i + 2, segments));
        return new CameraPose.Vector(catmullRom(p0.x(), p1.x(), p2.x(), p3.x(), s), catmullRom(p0.y(), p1.y(), p2.y(), p3.y(), s),
            catmullRom(p0.z(), p1.z(), p2.z(), p3.z(), s));
    }

    private static float catmullRom(final float p0, final float p1, final float p2, final float p3, final float s) {
        // This is the uniform Catmull-Rom polynomial. At s = 0 the terms reduce to p1, and at s =
        // 1 the p0, p1 and p3 coefficients cancel to leave p2, so the curve passes through every
        // point.
        return 0.5F * (2F * p1 + (p2 - p0) * s + (2F * p0 - 5F * p1 + 4F * p2 - p3) * s * s + (3F * p1 - p0 - 3F * p2 + p3) * s * s * s);
    }

}
