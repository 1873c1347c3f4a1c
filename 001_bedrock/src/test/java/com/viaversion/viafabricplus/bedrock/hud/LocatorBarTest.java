package com.viaversion.viafabricplus.bedrock.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LocatorBarTest {
    private static final long SECOND = 1_000_000_000L;

    /**
     * A waypoint 30 degrees to the right sits a quarter of the bar from its middle; one high
     * above the view gets the up arrow; one behind the camera is not drawn.
     */
    @Test
    void waypointsAreProjectedOntoTheBarByTheirAngle() {
        final double angle = Math.toRadians(120);
        final LocatorBarProjection.Placement side = LocatorBarProjection.project(Math.cos(angle), 0, Math.sin(angle), 0, 1, 0, 182, 5, 9, 70);
        assertEquals(41.5f, side.offset(), 1.0e-3f);
        assertEquals(0, side.arrow());
        assertEquals(1, LocatorBarProjection.project(0, 10, 1, 0, 1, 0, 182, 5, 9, 70).arrow());
        assertNull(LocatorBarProjection.project(0, 0, -1, 0, 1, 0, 182, 5, 9, 70));
    }

    /**
     * Outside creative mode a change of the experience level hides the bar for five seconds.
     */
    @Test
    void experienceChangesHideTheBarForFiveSeconds() {
        final LocatorBarExperience experience = new LocatorBarExperience();
        assertTrue(experience.showsLocator(0, false, 0, 0.0f));
        assertFalse(experience.showsLocator(SECOND, false, 1, 0.0f));
        assertTrue(experience.showsLocator(SECOND, true, 1, 0.0f));
        assertFalse(experience.showsLocator(5 * SECOND, false, 1, 0.0f));
        assertTrue(experience.showsLocator(7 * SECOND, false, 1, 0.0f));
    }

    /**
     * A snapshot queued before a clear is dropped; icons glide towards their target, jump when it
     * is far, and are forgotten while hidden.
     */
    @Test
    void staleSnapshotsAreDroppedAndIconsGlideToTheirTarget() {
        final LocatorBarSession session = new LocatorBarSession();
        final long before = session.generation();
        session.clear();
        session.accept(before, new LocatorBarSnapshot(Map.of()));
        assertNull(session.snapshot());
        session.accept(session.generation(), new LocatorBarSnapshot(Map.of()));
        assertTrue(session.snapshot().waypoints().isEmpty());

        final LocatorBarMotion motion = new LocatorBarMotion();
        final UUID id = UUID.randomUUID();
        final Vec3 observer = new Vec3(0, 0, 0);
        assertEquals(10, motion.advance(id, new Vec3(10, 0, 0), observer, 0).x, 1.0e-9);
        final double eased = motion.advance(id, new Vec3(20, 0, 0), observer, 0.1f).x;
        assertTrue(eased > 10 && eased < 20);
        assertEquals(200, motion.advance(id, new Vec3(200, 0, 0), observer, 0.1f).x, 1.0e-9);
        assertNull(motion.advance(id, null, observer, 0.1f));
        assertEquals(5, motion.advance(id, new Vec3(5, 0, 0), observer, 0.1f).x, 1.0e-9);
        motion.retain(Set.of());
        assertEquals(15, motion.advance(id, new Vec3(15, 0, 0), observer, 0.1f).x, 1.0e-9);
    }
}
