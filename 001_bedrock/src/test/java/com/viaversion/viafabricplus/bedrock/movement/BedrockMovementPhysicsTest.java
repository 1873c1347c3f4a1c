package com.viaversion.viafabricplus.bedrock.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draberia.viabedrock.api.model.CollisionContact;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BedrockMovementPhysicsTest {
    private static final CollisionContact.Box BODY = new CollisionContact.Box(0.2F, 1.0F, 0.2F, 0.8F, 2.8F, 0.8F);
    private static final CollisionContact.Box GROUND = new CollisionContact.Box(0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);

    /**
     * A sneaking body at a ledge walks only as far as it still stands on the block, and the axis
     * it was held back on loses its motion; a move along the block is left alone.
     */
    @Test
    void sneakSupportStopsAtTheLedge() {
        final BedrockSneakSupport.Result edge = BedrockSneakSupport.adjust(BODY, 0.6F, 0.9F, 0.0F, List.of(GROUND));
        assertEquals(0.75F, edge.x(), 1.0e-5F);
        assertTrue(edge.clearMotionX());
        assertFalse(edge.clearMotionZ());

        final BedrockSneakSupport.Result inside = BedrockSneakSupport.adjust(BODY, 0.6F, 0.1F, 0.1F, List.of(GROUND));
        assertEquals(0.1F, inside.x());
        assertFalse(inside.clearMotionX() || inside.clearMotionZ());
    }

    /**
     * Input is turned by the yaw and only inputs longer than one are cut to length one.
     */
    @Test
    void moveRelativeTurnsAndLimitsTheInput() {
        final Vec3 turned = BedrockMoveRelative.accelerate(Vec3.ZERO, new Vec3(0, 0, 1), 0.1F, 90.0F);
        assertEquals(-0.1, turned.x, 1.0e-6);
        assertEquals(0.0, turned.z, 1.0e-6);

        final Vec3 diagonal = BedrockMoveRelative.accelerate(Vec3.ZERO, new Vec3(1, 0, 1), 1.0F, 0.0F);
        assertEquals(Math.sqrt(0.5), diagonal.x, 1.0e-6);

        final Vec3 still = new Vec3(0.3, 0, 0);
        assertSame(still, BedrockMoveRelative.accelerate(still, new Vec3(1.0e-5, 0, 0), 1.0F, 0.0F));
    }
}
