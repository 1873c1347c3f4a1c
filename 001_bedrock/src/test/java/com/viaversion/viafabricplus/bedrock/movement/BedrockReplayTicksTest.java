/*
 * Runs the local player's ticks and another entity's ticks through BedrockPhysicalReplay inside
 * one frame. Each tick records whether PhysicalReplayContext reports recording while it runs. The
 * client state is set up by hand: TranslatorJoins starts once, a session opens, and a fresh
 * ClientLevel and player are put into the Minecraft instance. The finally block resets each of
 * these so later tests start from nothing. Two stub entities give the replay something to capture
 * while holding no state.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The level's entity ticks as the level mixin hands them to the replay.
 */
class BedrockReplayTicksTest {

    /**
     * Runs once before any test in the class.
     */
    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * Inside a frame the player's root tick and its ride tick are recorded for replay; the tick of
     * an actor the player doesn't ride runs live.
     */
    @Test
    void thePlayersTicksAreRecordedForReplay() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        // Assigned to the shared Minecraft instance so that code reading minecraft.level sees this
        // level.
        final ClientLevel level = minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
        try {
            final LocalPlayer player = minecraft.player = new Player(minecraft, level);
            final Entity pig = new Actor(level);
            final List<Boolean> recorded = new ArrayList<>();
            // Opens a replay frame for this player; the ticks below count as recorded only inside
            // it.
            BedrockPhysicalReplay.begin(player, 1L);
            // Each callback stores the recording flag it sees, so the list gets one entry per
            // tick, in call order.
            BedrockPhysicalReplay.rootTick(level, player, () -> recorded.add(PhysicalReplayContext.recording()));
            // The pig is not the player, so its root tick runs live and stores false.
            BedrockPhysicalReplay.rootTick(level, pig, () -> recorded.add(PhysicalReplayContext.recording()));
            // A passenger tick that pairs the pig with the player is recorded again.
            BedrockPhysicalReplay.passengerTick(level, pig, player, () -> recorded.add(PhysicalReplayContext.recording()));
            assertEquals(List.of(true, false, true), recorded);
        } finally {
            // Clears the frame before resetting the client fields, so no replay state outlives the
            // test even when an assertion fails.
            BedrockPhysicalReplay.clear();
            minecraft.player = null;
            minecraft.level = null;
            // The session closes last, after the replay and the client fields are reset.
            session.close();
        }
    }

    /**
     * The physical state halves the movement mixins give the game's player and entities.
     */
    private static final class Player extends LocalPlayer implements PhysicalStateAccess.Base, PhysicalStateAccess.Living, PhysicalStateAccess.Player, PhysicalStateAccess.Local {
        Player(final Minecraft minecraft, final ClientLevel level) {
            // Uses the connection held by the Minecraft instance, the same one the level was built
            // with.
            super(minecraft, level, minecraft.getConnection());
        }

        /**
         * The capture bodies are empty, so each captured state holds nothing; the test checks only
         * which ticks are recorded.
         */
        @Override
        public void captureBasePhysics(final PhysicalState.Builder state) {
        }

        @Override
        public void captureRelationships(final PhysicalState.Builder state) {
        }

        @Override
        public void captureLivingPhysics(final PhysicalState.Builder state) {
        }

        @Override
        public void capturePlayerPhysics(final PhysicalState.Builder state) {
        }

        /**
         * The replay hooks do nothing, so a replay of this player leaves its state as it is.
         */
        @Override
        public void replayPlayerTick() {
        }

        @Override
        public void replayPlayerAiStep() {
        }

        @Override
        public void captureLocalPhysics(final PhysicalState.Builder state) {
        }
    }

    /**
     * Implements only the Base access, while the player also offers the living, player and local
     * halves.
     */
    private static final class Actor extends Entity implements PhysicalStateAccess.Base {
        Actor(final Level level) {
            super(new EntityType<>("minecraft:pig", EntityDimensions.scalable(1F, 1F)), level);
        }

        @Override
        public void captureBasePhysics(final PhysicalState.Builder state) {
        }

        @Override
        public void captureRelationships(final PhysicalState.Builder state) {
        }
    }
}
