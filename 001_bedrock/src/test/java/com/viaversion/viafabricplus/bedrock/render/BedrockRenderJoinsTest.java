/*
 * Checks that payloads fed through TranslatorJoins.receive on an open session change the client
 * state the renderer reads: picking boxes for actor parts, installed player skins, and actor
 * movement positions. Each test opens a session, sends one or more payloads, asserts the effect,
 * and closes the session in a finally block. The first two tests then check that the close removed
 * what the payloads installed. The third test swaps Minecraft.level for a fresh level and puts the
 * old one back.
 */
package com.viaversion.viafabricplus.bedrock.render;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.draberia.viabedrock.api.model.ActorSpatialCommand;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.model.NativeMovementSources;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Actor data as the program joins it: the translator's payloads reach the receivers the entry
 * class registers, and the client picks and draws with them.
 */
class BedrockRenderJoinsTest {

    /**
     * Runs once before every test, so the receivers exist before the first receive call delivers a
     * payload.
     */
    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * A part of a living actor is picked by the box the server gave it; the disconnect drops the
     * picking data, and the part has no box of its own again.
     */
    @Test
    void actorPartsArePickedByTheirServerBox() {
        // The session is closed only in the finally block, so each test sees the state it installs
        // removed even when an assertion fails.
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final UUID owner = new UUID(5, 6);
        final UUID life = new UUID(7, 8);
        // The part lives on its own ClientLevel and is never added to minecraft.level; its box
        // comes only from the picking snapshot.
        final Entity part = new Entity(new EntityType<>("minecraft:interaction", EntityDimensions.scalable(1F, 1F)),
                new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false));
        part.setUUID(new UUID(9, 10));
        part.setPos(4, 70, 2);
        try {
            // Registers the actor under the same owner and life UUIDs that the picking snapshot
            // below names, so the snapshot matches a known actor.
            TranslatorJoins.actor(session, owner, life, false, 3L, "minecraft:ender_dragon");
            receive(session, NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE, new NativeActorPickingMessage.Snapshot(owner, life,
                    List.of(new NativeActorPickingMessage.Part(part.getUUID(), 2F, 4F, 3F)), 0F));
            // The expected box follows from the part's position (4, 70, 2): x spans 2 centered on
            // 4 (3 to 5), z spans 4 centered on 2 (0 to 4), and y rises 3 from the feet (70 to
            // 73).
            assertEquals(new AABB(3, 70, 0, 5, 73, 4), BedrockActorPicking.bounds(part));
        } finally {
            session.close();
        }
        // After the close the same part yields null, so the picking data did not outlive the
        // session.
        assertNull(BedrockActorPicking.bounds(part));
    }

    /**
     * A player's skin arrives in fragments; once whole it is installed as that player's skin, and
     * the disconnect takes it away again.
     */
    @Test
    void skinFragmentsInstallThePlayersSkin() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final UUID player = new UUID(11, 12);
        // Before any fragment arrives the lookup gives null, which is what the later check after
        // the close compares against.
        final PlayerSkin fallback = BedrockPlayerSkins.skin(player, null);
        assertNull(fallback);
        try {
            final SkinData skin = new SkinData("Custom", "{}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), List.of(), null, "", "1.0.0", "",
                    false, false, false, true, "", "Custom#1", "wide", "#0", List.of(), List.of(), false, "playfab", "");
            // Each piece from split is re-wrapped with its request, total length, offset and data.
            // The skin becomes whole only after every piece has been received.
            NativeSkinChange.split(new UUID(1, 1), NativeSkinFragment.encode(skin), fragment -> receive(session, NativeSkinFragment.CHANNEL, NativeSkinFragment.TYPE,
                    new NativeSkinFragment(player, false, fragment.request(), fragment.totalLength(), fragment.offset(), fragment.data())));
            assertTrue(BedrockPlayerSkins.hasInstalledSkins());
            assertNotSame(null, BedrockPlayerSkins.skin(player, null));
        } finally {
            session.close();
        }
        // Closing the session removes the installed skin, so the lookup is null again.
        assertSame(null, BedrockPlayerSkins.skin(player, null));
    }

    /**
     * The tick start takes the Bedrock position of an actor the server placed from where its
     * live entity stands, raised by the origin offset.
     */
    @Test
    void tickStartTakesTheActorsPositionBeforePhysics() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel previous = minecraft.level;
        // A fresh level is installed because the actor must be found in minecraft.level. The old
        // level is restored in the finally block so later tests see it.
        minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
        final Entity actor = new Entity(new EntityType<>("minecraft:pig", EntityDimensions.scalable(0.9F, 0.9F)), minecraft.level);
        // Id 60 is the first field of the command below; the command and the entity also share a
        // UUID.
        actor.setId(60);
        actor.setUUID(new UUID(13, 14));
        actor.setPos(8, 70, -3);
        minecraft.level.addEntity(actor);
        try {
            receive(session, ActorSpatialCommand.CHANNEL, ActorSpatialCommand.TYPE,
                    new ActorSpatialCommand(60, actor.getUUID(), new UUID(15, 16), new Position3f(1F, 2F, 3F), 1.62F));
            final NativeMovementSources sources = BedrockActorState.movement(actor.getUUID());
            // Before any tick, the position is exactly the one the command carried.
            assertEquals(new Position3f(1F, 2F, 3F), sources.position(NativeMovementSources.Interpolation.EMPTY));
            // Calls the start-of-tick listeners directly, as the client would at the start of a
            // tick.
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
            // Traced with the entity at (8, 70, -3) and the command's offset 1.62: the position
            // becomes (8, 71.62, -3).
            assertEquals(new Position3f(8F, 70F + 1.62F, -3F), sources.interpolation().position());
        } finally {
            minecraft.level = previous;
            session.close();
        }
    }
}
