/*
 * Builds a minimal Bedrock resource pack, exports it through the translator and installs the
 * result as the game's only resources, then registers an actor for a test entity in an open
 * session. Once the actor's definition has loaded off the render thread, the test walks one frame:
 * the world actor renderer is chosen, extraction leaves the pose empty, and joint sampling
 * followed by clearing hands the entity back to its Java renderer. The previous resource manager
 * and the session are restored in the finally block, so later tests see the game's own resources.
 */
package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/**
 * A Bedrock actor of the accepted server pack over one frame of the world actor renderer: its
 * state is extracted first, and its animation sampled with the frame's other actors afterwards.
 */
class BedrockActorSamplesTest {

    /**
     * Extraction leaves the actor unsampled; the frame's joint sample takes it, and as this pack's
     * actor has no render controller to draw, the actor goes back to its Java renderer.
     */
    @Test
    void actorIsSampledWithTheFrameAfterExtraction() throws Exception {
        TranslatorJoins.start();
        // The filter accepts every pack, so the single pack that pack() builds is the whole
        // export.
        final Content exported = BedrockResourcePackPayloads.export("1.26.60", List.of(new ResourcePack(pack())), pack -> true);
        final Minecraft minecraft = Minecraft.getInstance();
        // Kept so the finally block can put the game's own resources back.
        final ResourceManager resources = minecraft.getResourceManager();
        // From here on, resource lookups see only the exported content, served through one pack.
        minecraft.setResourceManager(() -> Stream.of(TranslatorJoins.pack(exported::get)));
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            // The entity type's id matches the identifier of the pack's client entity, which is
            // how the actor resolves to that definition.
            final Entity entity = new Entity(new EntityType<>("test:blocky", EntityDimensions.scalable(1F, 1F)),
                    new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false));
            entity.setUUID(new UUID(21, 22));
            // Registers the Bedrock actor for this entity's UUID under the pack's identifier;
            // without this call the renderer lookup has no actor to find.
            TranslatorJoins.actor(session, entity.getUUID(), new UUID(23, 24), false, 3L, "test:blocky");
            final EntityRendererProvider.Context context = TranslatorJoins.rendererContext();
            // Set before renderer() is asked, since the Bedrock renderers are built from this
            // context.
            BedrockEntityRenderer.context(context);
            // A bare Java renderer serves as the fallback; the final assertion expects this exact
            // instance back.
            final EntityRenderer<Entity, EntityRenderState> java = new EntityRenderer<>(context) {
                @Override
                public EntityRenderState createRenderState() {
                    return new EntityRenderState();
                }
            };
            // The actor's definition loads off the render thread.
            final long until = System.nanoTime() + 10_000_000_000L;
            while (BedrockEntityResources.get(BedrockActorResources.get(), "test:blocky") == null && System.nanoTime() < until) Thread.sleep(10);
            // Polling gives up after ten seconds, so the test fails here, not at the renderer
            // lookup, if the definition never loads.
            assertNotNull(BedrockEntityResources.get(BedrockActorResources.get(), "test:blocky"));

            // While the definition is loaded, the lookup returns the Bedrock world actor renderer
            // instead of the Java one.
            final BedrockWorldActorRenderer actors = assertInstanceOf(BedrockWorldActorRenderer.class, BedrockEntityRenderer.renderer(entity, java));
            // A one-actor frame, extracted at partial tick 0.
            final List<EntityRenderState> frame = List.of(actors.createRenderState(entity, 0F));
            // Extraction alone keeps the actor on the Bedrock renderer.
            assertSame(actors, BedrockEntityRenderer.renderer(entity, java));
            // No bone has a transform yet, because sampling happens only after the frame's
            // extraction.
            assertEquals(Map.of(), ((BedrockWorldActorRenderer.State) frame.getFirst()).pose());
            // Every actor in the frame is sampled in one call, after all of them were extracted.
            BedrockEntityRenderer.sampleTogether(frame, new CameraRenderState());
            BedrockEntityRenderer.clearSamples(frame);
            // The pack defines no render controller, so after sampling the actor has nothing to
            // draw and the lookup falls back to the Java renderer.
            assertSame(java, BedrockEntityRenderer.renderer(entity, java));
        } finally {
            // Closes the session before the resources are restored, mirroring the setup order in
            // reverse.
            session.close();
            minecraft.setResourceManager(resources);
        }
    }

    /**
     * The pack holds a manifest with one resources module, a client entity whose default geometry
     * is geometry.blocky, and that geometry: one bone with an 8x8x8 cube on a 16x16 texture. It
     * has no render controllers.
     */
    private static Content pack() {
        final Content pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"format_version\":2,\"header\":{\"name\":\"Blocky\",\"uuid\":\"5f3a9d2e-0c4b-4b8e-9a57-1d2c3b4a5e6f\",\"version\":[1,0,0]},"
                + "\"modules\":[{\"type\":\"resources\",\"uuid\":\"6a4b0e3f-1d5c-4c9f-8b68-2e3d4c5b6f70\",\"version\":[1,0,0]}]}");
        pack.putString("entity/blocky.entity.json", "{\"format_version\":\"1.10.0\",\"minecraft:client_entity\":{\"description\":{\"identifier\":\"test:blocky\","
                + "\"geometry\":{\"default\":\"geometry.blocky\"}}}}");
        pack.putString("models/entity/blocky.geo.json", "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"description\":{\"identifier\":\"geometry.blocky\","
                + "\"texture_width\":16,\"texture_height\":16},\"bones\":[{\"name\":\"body\",\"pivot\":[0,0,0],\"cubes\":[{\"origin\":[-4,0,-4],\"size\":[8,8,8],\"uv\":[0,0]}]}]}]}");
        return pack;
    }
}
