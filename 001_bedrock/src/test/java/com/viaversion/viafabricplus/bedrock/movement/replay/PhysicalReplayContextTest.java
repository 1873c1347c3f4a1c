package com.viaversion.viafabricplus.bedrock.movement.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/**
 * The recorded world the level, food, game-mode and connection mixins hand to replayed physics.
 */
class PhysicalReplayContextTest {

    /**
     * A replayed step reads the game time and food eligibility recorded with it, and its own
     * connection sends nothing; outside the replay every read is the live one.
     */
    @Test
    void aReplayedStepSeesItsRecordedWorld() {
        final Level level = new Level();
        final Connection connection = new Connection();
        final FoodData food = new FoodData();
        final List<Object> seen = new ArrayList<>();
        final PhysicalReplayContext.PhysicalStep step = new PhysicalReplayContext.PhysicalStep(42L, Set.of(), null, List.of(),
            () -> PhysicalReplayContext.recordFoodEligibility(food),
            () -> {
                seen.add(PhysicalReplayContext.gameTime(level));
                seen.add(PhysicalReplayContext.gameTime(new Level()));
                seen.add(PhysicalReplayContext.foodEligibility(food, false));
                seen.add(PhysicalReplayContext.suppressesNetwork(connection));
                seen.add(PhysicalReplayContext.suppressesNetwork(new Connection()));
            });
        step.record();
        try (PhysicalReplayContext.Scope ignored = PhysicalReplayContext.enter(level, connection, Set.of())) {
            step.replay();
        }

        assertEquals(Arrays.asList(42L, null, true, true, false), seen);
        assertNull(PhysicalReplayContext.gameTime(level));
        assertFalse(PhysicalReplayContext.foodEligibility(food, false));
        assertFalse(PhysicalReplayContext.suppressesNetwork(connection));
    }
}
