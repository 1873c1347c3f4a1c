package com.viaversion.viafabricplus.bedrock.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

class BedrockItemUseRulesTest {
    private static final long MILLIS = 1_000_000L;

    /**
     * Two placements side by side start a line that goes on in their direction; sneaking never
     * starts one.
     */
    @Test
    void adjacentPlacementsStartALine() {
        final BlockPlacementPath path = new BlockPlacementPath();
        path.attempted(new BlockPos(0, 64, 0), true, false, false);
        assertFalse(path.active());
        path.attempted(new BlockPos(1, 64, 0), true, false, false);
        assertTrue(path.active());

        final BlockPlacementPath sneaking = new BlockPlacementPath();
        sneaking.attempted(new BlockPos(0, 64, 0), true, false, true);
        sneaking.attempted(new BlockPos(1, 64, 0), true, false, true);
        assertFalse(sneaking.active());
    }

    /**
     * A second air use within 200 ms is refused and turns into block use, which then holds off
     * air uses until release.
     */
    @Test
    void airUseRepeatsOnlyAfterItsDelay() {
        final ItemUseState state = new ItemUseState();
        assertTrue(state.admitAirUse(0, InteractionHand.MAIN_HAND));
        assertFalse(state.admitAirUse(100 * MILLIS, InteractionHand.MAIN_HAND));
        assertTrue(state.blockActive());
        assertFalse(state.admitAirUse(300 * MILLIS, InteractionHand.MAIN_HAND));
        state.release();
        assertTrue(state.admitAirUse(300 * MILLIS, InteractionHand.MAIN_HAND));
    }

    /**
     * Moving fast along a placement line shortens the block delay to 900 ms over the speed, but
     * not below 100 ms outside creative.
     */
    @Test
    void placementLineDelayShrinksWithSpeed() {
        final ItemUseState state = new ItemUseState();
        state.pace(true, false, 100.0f, false);
        state.attemptedBlock(0, true);
        assertFalse(state.frameReady(100 * MILLIS));
        assertTrue(state.frameReady(100 * MILLIS + 1));

        final ItemUseState creative = new ItemUseState();
        creative.pace(true, false, 100.0f, true);
        creative.attemptedBlock(0, true);
        assertTrue(creative.frameReady(91 * MILLIS));
    }
}
