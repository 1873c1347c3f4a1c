package com.viaversion.viafabricplus.bedrock.movement.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.junit.jupiter.api.Test;

/**
 * The collide and edge back-off the entity and player mixins hand to the replay collisions.
 */
class PhysicalCollisionsTest {

    /**
     * Without a recording the sneak flag is refused and collide runs vanilla with the request as
     * given. While the replay records the actor, the armed collide is held at the ledge of the
     * block it stands on, the held-back axis loses its motion, and the vanilla colliders come from
     * the replay cache.
     */
    @Test
    void sneakingCollideStopsAtTheLedgeThroughTheReplayCache() {
        final Level level = new Level();
        level.setBlock(BlockPos.ZERO, Blocks.SOUL_SAND.defaultBlockState(), 3);
        final Actor actor = new Actor(level);
        actor.setPos(0.5, 1.0, 0.5);
        actor.setDeltaMovement(0.9, 0.0, 0.2);
        final Vec3 request = new Vec3(0.9, 0.0, 0.2);
        final List<Vec3> passed = new ArrayList<>();
        final List<List<VoxelShape>> colliders = new ArrayList<>();
        final Function<Vec3, Vec3> vanilla = movement -> {
            passed.add(movement);
            colliders.add(PhysicalCollisions.active(actor) ? PhysicalCollisions.collect(level) : null);
            return movement;
        };

        assertFalse(PhysicalCollisions.sneakSupport(actor, true));
        PhysicalCollisions.collide(actor, request, vanilla);
        new PhysicalReplayContext.PhysicalStep(0L, Set.of(actor), actor, List.of(), () -> {
            assertTrue(PhysicalCollisions.sneakSupport(actor, true));
            PhysicalCollisions.collide(actor, request, vanilla);
        }).record();

        assertSame(request, passed.get(0));
        assertNull(colliders.get(0));
        assertEquals(0.75, passed.get(1).x, 1.0e-5);
        assertEquals(0.2, passed.get(1).z);
        assertEquals(new Vec3(0.0, 0.0, 0.2), actor.getDeltaMovement());
        assertFalse(colliders.get(1).isEmpty());
    }

    private static final class Actor extends Entity {
        Actor(final Level level) {
            super(new EntityType<>("minecraft:pig", EntityDimensions.scalable(0.6F, 1.8F)), level);
        }

        @Override
        public float maxUpStep() {
            return 0.6F;
        }
    }
}
