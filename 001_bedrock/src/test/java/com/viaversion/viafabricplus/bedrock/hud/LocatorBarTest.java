package com.viaversion.viafabricplus.bedrock.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
