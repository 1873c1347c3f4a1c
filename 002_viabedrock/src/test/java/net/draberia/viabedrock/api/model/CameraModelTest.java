/*
 * Drives the camera runtimes with fixed time steps and stub worlds, then checks poses against
 * hand-computed numbers. A position request is round-tripped through its TYPE and fed to
 * CameraPoseTimeline. CameraFollowRuntime and CameraTrackingRuntime accept states by id and are
 * queried with active, which returns null for ids they do not hold. CameraOrbit is advanced around
 * a fixed eye point.
 */
package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Camera requests: the position request and its transition, the boom that follows an actor out
 * of walls, the free camera that tracks an actor or a spline, and the death-camera orbit.
 */
class CameraModelTest {

    private static final float EPSILON = 1.0E-4F;
    private static final UUID LIFETIME = new UUID(5L, 6L);

    @Test
    void aLiveFreeRequestMovesTheCameraOverItsDuration() {
        final CameraPositionState request = new CameraPositionState(2L, CameraPositionState.Mode.FREE, true, 1F,
            CameraPoseTimeline.Ease.LINEAR, false, new CameraPose.Vector(10F, 70F, 0F), 0F, 90F);
        final ByteBuf buffer = Unpooled.buffer();
        CameraPositionState.TYPE.write(buffer, request);
        final CameraPositionState read = CameraPositionState.TYPE.read(buffer);
        assertEquals(request, read);

        final CameraPoseTimeline timeline = new CameraPoseTimeline();
        // From (0, 70, 0) with fov 70 toward (10, 70, 0), yaw 90 and fov 90 over a linear 1 second
        // request, half a second gives x 5, fov 80 and yaw 45 degrees; another 0.6 passes the end,
        // so the pose is exactly the target.
        timeline.begin(CameraPose.fromDegrees(new CameraPose.Vector(0F, 70F, 0F), 0F, 0F, 70F, 0), read.duration(), read.ease());
        final CameraPose target = CameraPose.fromDegrees(read.position(), read.pitch(), read.yaw(), 90F, read.mode().ordinal());
        final CameraPose halfway = timeline.advance(0.5F, target, null);
        assertEquals(5F, halfway.position().x(), EPSILON);
        assertEquals(80F, halfway.fov(), EPSILON);
        assertEquals((float) Math.toRadians(45), halfway.orientation().yaw(), EPSILON);
        assertEquals(target, timeline.advance(0.6F, target, null));
        assertEquals(0.5F, CameraPoseTimeline.Ease.IN_OUT_CUBIC.apply(0.5F), EPSILON);
    }

    @Test
    void theBoomIsPulledInFrontOfAWallAndSpringsBackWhenItIsGone() {
        final CameraFollowRuntime follow = new CameraFollowRuntime();
        follow.accept(new CameraFollowState(3L, -1L, 4F, new CameraPose.Vector(0F, 0F, 0F)));
        final CameraFollowRuntime.Actor player = new CameraFollowRuntime.Actor(LIFETIME, new CameraFollowRuntime.Sample(
            new CameraPose.Vector(0F, 64F, 0F), new CameraPose.Vector(0F, 65F, 0F), 0F));
        final float[] wall = {2F};
        // hitDistance returns the segment length capped at wall[0]; the array lets the test move
        // the wall after the stub is built.
        final CameraFollowRuntime.World world = new CameraFollowRuntime.World() {
            @Override
            public float hitDistance(final CameraPose.Vector from, final CameraPose.Vector to) {
                final float length = to.subtract(from).length();
                return Math.min(length, wall[0]);
            }

            @Override
            public boolean insideSolidBlock(final CameraPose.Vector position) {
                return false;
            }
        };

        follow.advance(0.1F, player, id -> null, world);
        // Facing +z, the boom reaches back along -z and stops 0.025 before the wall.
        final CameraPose pulled = follow.active(3L, 70F, CameraPositionState.Mode.BOOM.ordinal());
        assertEquals(-1.975F, pulled.position().z(), EPSILON);
        // The eye is at 65, so the boom stays level with it.
        assertEquals(65F, pulled.position().y(), EPSILON);

        wall[0] = Float.MAX_VALUE;
        follow.advance(0.1F, player, id -> null, world);
        // With the wall gone, one 0.1 step closes 40% of the gap to the 4 block boom: 1.975 + (4 -
        // 1.975) * 0.4 = 2.785 behind.
        assertEquals(-(1.975F + (4F - 1.975F) * 0.4F), follow.active(3L, 70F, 5).position().z(), EPSILON);
        assertNull(follow.active(4L, 70F, 5));
        // An actor with no sample ends the follow, so id 3 is no longer active.
        follow.advance(0.1F, new CameraFollowRuntime.Actor(LIFETIME, null), id -> null, world);
        assertNull(follow.active(3L, 70F, 5));
    }

    @Test
    void aFreeCameraLooksAtItsTargetAndTravelsItsSpline() {
        final CameraTrackingRuntime tracking = new CameraTrackingRuntime();
        tracking.accept(new CameraTrackingState(7L, new CameraPose.Vector(0F, 75F, 0F), 9L, new CameraPose.Vector(0F, 0F, 0F)));
        tracking.advance(0F, id -> id == 9L ? new CameraTrackingRuntime.Actor(LIFETIME,
            new CameraTargetTracker.Sample(new CameraPose.Vector(0F, 65F, 10F), 0F)) : null);
        final CameraPose aimed = tracking.active(7L, 70F, CameraPositionState.Mode.FREE.ordinal());
        assertEquals(0F, aimed.orientation().yaw(), EPSILON);
        // The target is 10 below and 10 ahead along +z of the camera at y 75, so yaw is 0 and
        // pitch is atan2(10, 10), 45 degrees.
        assertEquals((float) Math.atan2(10, 10), aimed.orientation().pitch(), EPSILON);

        tracking.accept(new CameraSplineState(8L, List.of(new CameraPose.Vector(0F, 0F, 0F), new CameraPose.Vector(10F, 0F, 0F)), 2F));
        tracking.advance(1F, id -> null);
        // Two points 10 apart with 2F as the last argument; one step of 1 puts the camera halfway
        // at (5, 0, 0).
        assertEquals(new CameraPose.Vector(5F, 0F, 0F), tracking.active(8L, 70F, 4).position());
        assertNull(tracking.active(6L, 70F, 4));
    }

    @Test
    void theDeathOrbitSitsBehindAndAboveTheBody() {
        final float polar = (float) Math.toRadians(60);
        final CameraOrbit.Target behind = new CameraOrbit.Target(8F, (float) Math.toRadians(-90), polar);
        final CameraOrbit orbit = new CameraOrbit(new CameraOrbit.Settings(0, 0, 0, polar, polar, (float) -Math.PI, (float) Math.PI, false, false),
            new CameraOrbit.State(8F, behind.yaw(), polar, 0, 0, 0), behind);
        final CameraPose.Vector eye = new CameraPose.Vector(0F, 65F, 0F);
        // Radius 8 at polar 60 degrees and yaw -90 degrees puts the camera 8 cos 60 = 4 above the
        // eye, at y 69, and 8 sin 60 along -z.
        final CameraPose.Vector camera = orbit.advance(0.05F, eye, eye, Float.MAX_VALUE);
        assertEquals(0F, camera.x(), EPSILON);
        assertEquals(69F, camera.y(), EPSILON);
        assertEquals(-8F * (float) Math.sin(polar), camera.z(), EPSILON);
        // The last argument caps the distance, so with 2 the camera ends 2 from the eye.
        assertEquals(2F, orbit.advance(0.05F, eye, eye, 2F).subtract(eye).length(), EPSILON);
    }

}
