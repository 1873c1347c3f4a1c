/*
 * Tests helper functions that take their world as lambdas instead of a level: border dust
 * particles, integer queries over actor metadata, boat placement onto water, and collision
 * push-out and clipping. Each test states its world inline: which blocks are border blocks, which
 * block sits at a position, or which boxes are solid. The results are then compared against
 * hand-worked numbers.
 */
package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ParticleType;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.junit.jupiter.api.Test;

/**
 * The logic helpers of the model: border particles, actor integer queries, boat placement and
 * collision push-out.
 */
class ModelRulesTest {

    @Test
    void borderBlocksGiveRisingAndFallingDustPairs() {
        // The lambda makes every block at y 64 a border block. The fixed seed keeps the random
        // particle set the same on every run.
        final List<BorderBlockAnimation.Particle> particles = BorderBlockAnimation.tick(new Position3f(0.5F, 64.5F, 0.5F), new Random(1L), (x, y, z) -> y == 64);
        assertTrue(particles.size() >= 2 && particles.size() % 2 == 0);
        for (int i = 0; i < particles.size(); i += 2) {
            final Position3f rising = particles.get(i).position();
            assertEquals(ParticleType.RisingBorderDust, particles.get(i).type());
            assertEquals(ParticleType.FallingBorderDust, particles.get(i + 1).type());
            // For a border block at y 64, the rising dust sits just above its top, between 64.69
            // and 65.01, and its falling partner is exactly one block lower.
            assertTrue(rising.y() >= 64.69F && rising.y() <= 65.01F);
            assertEquals(rising.y() - 1, particles.get(i + 1).position().y());
        }
    }

    @Test
    void integerQueriesReadTheActorsMetadata() {
        // A VALUE of 10 yields texture_frame_index 2, and 40 heartbeat ticks yield
        // heartbeat_interval 2. Both outputs are therefore derived from the metadata, not copied
        // from it. Every name from names() is present, with 0 where the xp orb supplies nothing.
        final Map<String, Float> orb = NativeActorIntegerQueries.values("minecraft:xp_orb",
            Map.of(ActorDataIds.VALUE, 10, ActorDataIds.HEARTBEAT_INTERVAL_TICKS, 40, ActorDataIds.INV, 5));
        assertEquals(NativeActorIntegerQueries.names(), orb.keySet());
        assertEquals(2F, orb.get("texture_frame_index"));
        assertEquals(2F, orb.get("heartbeat_interval"));
        // Invulnerable ticks belong to the wither only.
        assertEquals(0F, orb.get("invulnerable_ticks"));
        assertEquals(0F, orb.get("skin_id"));
        assertEquals(5F, NativeActorIntegerQueries.values("minecraft:wither", Map.of(ActorDataIds.INV, 5)).get("invulnerable_ticks"));
    }

    @Test
    void aBoatLooksThroughAirOntoWaterAndNotThroughStone() {
        assertTrue(BoatPlacement.isBoat("minecraft:oak_boat"));
        final Position3f eye = new Position3f(0.5F, 2.5F, 0.5F);
        // The eye is at (0.5, 2.5, 0.5) with pitch 90 and reach 5. Only y 0 is water, and the null
        // elsewhere stands for no block. The hit lands on the block straight below the eye.
        final BoatPlacement.Hit hit = BoatPlacement.waterHit(eye, 0F, 90F, 5F, position -> position.y() == 0 ? "minecraft:water" : null);
        assertEquals(new BlockPosition(0, 0, 0), hit.position());
        // Face 1 with a click at y 1 is the top of the water block at y 0.
        assertEquals(1, hit.face());
        assertEquals(new Position3f(0.5F, 1F, 0.5F), hit.click());

        // Stone at y 1 lies between the eye and the water below it, so no hit is returned.
        assertNull(BoatPlacement.waterHit(eye, 0F, 90F, 5F, position -> position.y() == 1 ? "minecraft:stone" : "minecraft:water"));
    }

    @Test
    void aShallowOverlapIsPushedOutAndADeepOneIsNot() {
        final CollisionContact.Box floor = new CollisionContact.Box(0F, 0F, 0F, 1F, 1F, 1F);
        final Position3f slack = new Position3f(0.1F, 0.1F, 0.1F);
        // The mover's bottom at 0.95 sinks 0.05 into the floor's top at 1. That is within the 0.1
        // slack, so recover pushes it up by 0.05 on y only.
        final Position3f push = CollisionContact.recover(new CollisionContact.Box(0.2F, 0.95F, 0.2F, 0.8F, 2.75F, 0.8F), Position3f.ZERO, List.of(floor), slack);
        assertEquals(0F, push.x());
        assertEquals(0.05F, push.y(), 1.0E-5F);
        assertEquals(0F, push.z());

        // A bottom at 0.5 overlaps the floor by 0.5, more than the slack, so recover gives null
        // rather than a push.
        assertNull(CollisionContact.recover(new CollisionContact.Box(0.2F, 0.5F, 0.2F, 0.8F, 2.3F, 0.8F), Position3f.ZERO, List.of(floor), slack));
    }

    @Test
    void movementStopsAtTheObstacleFace() {
        final CollisionContact.Box ceiling = new CollisionContact.Box(0F, 1F, 0F, 1F, 2F, 1F);
        final CollisionContact.Box mover = new CollisionContact.Box(0.2F, 0F, 0.2F, 0.8F, 0.5F, 0.8F);
        // The mover's top at 0.5 leaves a 0.5 gap below the ceiling at 1, so an upward 0.8 is cut
        // to 0.5. Moving down, away from the ceiling, is left whole.
        assertEquals(new Position3f(0F, 0.5F, 0F), CollisionContact.clip(ceiling, mover, new Position3f(0F, 0.8F, 0F)));
        assertEquals(new Position3f(0F, -0.8F, 0F), CollisionContact.clip(ceiling, mover, new Position3f(0F, -0.8F, 0F)));
    }

}
