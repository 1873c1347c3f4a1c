/*
 * Checks several render jobs, each independent of the others: name tag anchors built from an
 * actor's data, the pack size cap lifted by the native resource channel, fonts filtered by the
 * Bedrock font toggle, skin geometry choosing the native player renderer, frame poses finished in
 * queue order, and entity-relative bones. TranslatorJoins is started once for the class. The
 * shared GEOMETRY feeds both the skin test and the bone rotation test.
 */
package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.render.font.BedrockFontDefinitions;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.libs.gson.JsonParser;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;
import net.fabricmc.fabric.impl.networking.ChannelList;
import net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The render jobs the game's hooks run: what each one computes for the frame or the connection.
 */
class BedrockRenderJobsTest {
    /**
     * Body is the root bone, with head and tail beneath it. Tail exists only in this geometry, so
     * a part with a tail child shows that the skin's own geometry was used.
     */
    private static final String GEOMETRY = """
            {"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.test","texture_width":64,"texture_height":64},
            "bones":[{"name":"body","pivot":[0,24,0],"cubes":[{"origin":[-4,12,-2],"size":[8,12,4],"uv":[16,16]}]},
            {"name":"head","parent":"body","pivot":[0,24,0],"cubes":[{"origin":[-4,24,-4],"size":[8,8,8],"uv":[0,0]}]},
            {"name":"tail","parent":"body","pivot":[0,12,0],"cubes":[{"origin":[-1,10,0],"size":[2,2,6],"uv":[0,0]}]}]}]}
            """;

    @BeforeAll
    static void start() throws Exception {
        // Runs once for all tests in the class.
        TranslatorJoins.start();
    }

    /**
     * As the translator rewrites an actor's data, its name tag is anchored 0.2 above its box,
     * depth tested, hidden past its render distance and, for a player, unless looked at; once the
     * translator drops the actor, the anchor goes with it.
     */
    @Test
    void nameTagAnchorFollowsTheActorsData() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final UUID uuid = new UUID(3, 4);
            // 42 and the UUID are the keys the anchor is later looked up and removed by.
            final Entity actor = new Entity(session.user(), 5L, 5L, "minecraft:pig", 42, uuid, EntityTypes26_3.PIG);
            // Always-show is 0, so the name is not forced visible.
            actor.entityData().put(ActorDataIds.NAMETAG_ALWAYS_SHOW, new EntityData(81, EntityDataTypesBedrock.BYTE, (byte) 0));
            // A 16-block maximum render distance, which the squared distance check below is
            // measured against.
            actor.entityData().put(ActorDataIds.NAMEPLATE_RENDER_DISTANCE_MAX, new EntityData(136, EntityDataTypesBedrock.FLOAT, 16F));
            // With this float at 2, the anchor's attachment at the origin comes out at 2.2, which
            // is 2 plus the 0.2 offset the test expects.
            actor.entityData().put(ActorDataIds.RESERVED_054, new EntityData(54, EntityDataTypesBedrock.FLOAT, 2F));
            actor.entityData().put(ActorDataIds.RESERVED_092, new EntityData(92, EntityDataTypesBedrock.LONG, 1L << 63));
            // Reads the actor's current data into the anchor stored for this user.
            BedrockNameTagAnchors.update(session.user(), actor);
            final BedrockNameTagAnchors.Snapshot anchor = BedrockNameTagAnchors.get(session.user(), 42, uuid);
            assertEquals(2.2, anchor.attachment(Vec3.ZERO).y, 1.0e-6);
            assertTrue(anchor.depthTested());
            // The last argument is a squared distance: 17 * 17 = 289 lies past 16 * 16 = 256, so
            // the name is hidden.
            assertTrue(BedrockNameTagAnchors.hidesName(anchor, false, true, 17 * 17));
            // At distance 1 only the second flag differs from the next line: false hides the name
            // and true shows it.
            assertTrue(BedrockNameTagAnchors.hidesName(anchor, true, false, 1));
            assertFalse(BedrockNameTagAnchors.hidesName(anchor, true, true, 1));
            // Removing the actor also drops its anchor, so the lookup below returns null.
            BedrockNameTagAnchors.remove(session.user(), actor);
            assertNull(BedrockNameTagAnchors.get(session.user(), 42, uuid));
        } finally {
            session.close();
        }
    }

    /**
     * A server that takes the native resource channel during configuration gets packs of any
     * size; the next connection starts from the game's cap again.
     */
    @Test
    void nativeResourceChannelLiftsThePackSizeCap() {
        // The sender ignores everything sent; only the addon's channel bookkeeping matters here.
        final ClientConfigurationNetworkAddon configuration = new ClientConfigurationNetworkAddon(null, Minecraft.getInstance(), (id, data) -> {
        });
        // 250 MiB is the cap passed in, and it is returned unchanged until the channel is
        // registered.
        final int vanilla = 250 * 1024 * 1024;
        // Starts a configuration phase in which no channel has been registered yet.
        configuration.init();
        assertEquals(vanilla, BedrockNativeResourceTransport.maxPackSize(vanilla));
        // The server registering viabedrock:native_resources lifts the cap to Integer.MAX_VALUE
        // for this connection.
        configuration.receive(ChannelList.REGISTER, ChannelList.write(List.of(Identifier.parse("viabedrock:native_resources"))));
        assertEquals(Integer.MAX_VALUE, BedrockNativeResourceTransport.maxPackSize(vanilla));
        // Disconnecting resets the lift, so the next connection starts from the passed-in cap
        // again.
        configuration.disconnect();
        assertEquals(vanilla, BedrockNativeResourceTransport.maxPackSize(vanilla));
    }

    /**
     * With Bedrock fonts off, the default font loads without the server pack's converted fonts;
     * with them on, or for another font, the stack stays as it is.
     */
    @Test
    void fontToggleHidesConvertedFonts() {
        // A viabedrock_sources key in pack.mcmeta marks the converted font; the plain pack has
        // empty metadata.
        final Resource converted = new Resource(serverPack("{\"viabedrock_sources\":{}}"), null);
        final Resource plain = new Resource(serverPack("{}"), null);
        final List<Resource> stack = List.of(plain, converted);
        final Identifier font = Identifier.withDefaultNamespace("default");
        // With the toggle off, the default font stack keeps only the plain resource.
        assertEquals(List.of(plain), BedrockFontDefinitions.visible(stack, font, false));
        // assertSame: with the toggle on, the very same list is returned, not a copy.
        assertSame(stack, BedrockFontDefinitions.visible(stack, font, true));
        // A font other than default is never filtered, even with the toggle off.
        assertSame(stack, BedrockFontDefinitions.visible(stack, Identifier.withDefaultNamespace("uniform"), false));
    }

    /**
     * A player whose skin brings its own geometry is drawn by the native player renderer with
     * that geometry's bones; after the disconnect the game's renderer draws them again.
     */
    @Test
    void skinGeometryGetsTheNativePlayerRenderer() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final LocalPlayer player = new LocalPlayer(minecraft, new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false), minecraft.getConnection());
        player.setUUID(new UUID(13, 14));
        try {
            // The native player renderer is built from this context, so it must be set before the
            // skin is accepted.
            BedrockEntityRenderer.context(TranslatorJoins.rendererContext());
            // Accepting a skin that carries the GEOMETRY text is what makes this player's lookup
            // return a native renderer.
            BedrockPlayerSkins.accept(minecraft.getConnection().getConnection(), player.getUUID(), new SkinData("Custom",
                    "{\"geometry\":{\"default\":\"geometry.test\"}}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), List.of(), null, GEOMETRY,
                    "1.0.0", "", false, false, false, true, "", "Custom#1", "wide", "#0", List.of(), List.of(), false, "playfab", ""));
            // The Java renderer argument is null, so any renderer returned here comes from the
            // Bedrock side.
            final BedrockPlayerRenderer renderer = assertInstanceOf(BedrockPlayerRenderer.class, BedrockEntityRenderer.renderer(player, null));
            assertTrue(renderer.getModel().root().getAllParts().stream().anyMatch(part -> part.hasChild("tail")));
        } finally {
            // Closing the session is the disconnect after which the native renderer is dropped.
            session.close();
        }
        // After the disconnect there is no native renderer, and with no Java renderer passed in
        // the result is null.
        assertNull(BedrockEntityRenderer.renderer(player, null));
    }

    /**
     * The avatars' poses of one frame are finished in the order they were queued, once the frame
     * ends; the first-person sample is left out when the local player's body was posed.
     */
    @Test
    void framePosesFinishInOrderWhenTheFrameEnds() {
        final UUID local = new UUID(15, 16);
        final BedrockBoneAnimation.Vector zero = new BedrockBoneAnimation.Vector(0, 0, 0), one = new BedrockBoneAnimation.Vector(1, 1, 1);
        final Map<String, BedrockBoneAnimation.Transform> first = Map.of("head", new BedrockBoneAnimation.Transform(zero, zero, one, false));
        final Map<String, BedrockBoneAnimation.Transform> second = Map.of("body", new BedrockBoneAnimation.Transform(zero, one, one, false));
        final List<Map<String, BedrockBoneAnimation.Transform>> finished = new ArrayList<>();
        // Starts a frame; poses queued after this are held until end().
        BedrockAvatarFrames.begin();
        // Two poses are queued for the local player; each is handed to finished::add when the
        // frame finishes.
        BedrockAvatarFrames.pose(local, () -> new BedrockPlayerSkins.PendingPose(first), finished::add);
        BedrockAvatarFrames.pose(local, () -> new BedrockPlayerSkins.PendingPose(second), finished::add);
        // The first-person callback fails the test if called, because the local body was posed
        // this frame; the poses still finish in queue order.
        BedrockAvatarFrames.end(local, () -> fail("the local body was posed this frame"));
        assertEquals(List.of(first, second), finished);

        // A one-element array lets the lambda record that it ran.
        final boolean[] hands = new boolean[1];
        BedrockAvatarFrames.begin();
        // No pose was queued, so end() takes the first-person sample and runs the returned action,
        // which sets hands[0].
        BedrockAvatarFrames.end(local, () -> () -> hands[0] = true);
        assertTrue(hands[0]);
    }

    /**
     * A bone whose rotation is relative to the entity is drawn unturned by its turned parent: the
     * part transforms take the model's own bone matrices on top of the root's pose.
     */
    @Test
    void entityRelativeBonesKeepTheirOwnRotation() {
        // The geometry JSON is unwrapped down to its first entry, and from that the animated actor
        // model is built.
        final BedrockAnimatedModel model = BedrockGeometry.actorModel(BedrockGeometryModel.fromJson(
                JsonParser.parseString(GEOMETRY).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject()).getFirst());
        final BedrockBoneAnimation.Vector zero = new BedrockBoneAnimation.Vector(0, 0, 0), one = new BedrockBoneAnimation.Vector(1, 1, 1);
        // Body turns 90 degrees about Y; head has no rotation of its own and its last flag set,
        // making its rotation entity-relative.
        model.pose(Map.of("body", new BedrockBoneAnimation.Transform(zero, new BedrockBoneAnimation.Vector(0, 90, 0), one, false),
                "head", new BedrockBoneAnimation.Transform(zero, zero, one, true)));
        final ModelPart root = model.model().root(), body = root.getChild("body"), head = body.getChild("head");
        final PoseStack poses = new PoseStack();
        final Vector3f[] axes = new Vector3f[2];
        // The pushes below follow the bone nesting, root then body then head, so each part's
        // transform stacks on its parent's.
        BedrockModelTransforms.visit(root, poses, () -> {
            BedrockModelTransforms.transform(root, poses, () -> root.translateAndRotate(poses));
            poses.pushPose();
            BedrockModelTransforms.transform(body, poses, () -> body.translateAndRotate(poses));
            // Under body's 90-degree Y turn, the X axis (1,0,0) maps to (0,0,-1), which is what
            // the first assertion expects.
            axes[0] = poses.last().pose().transformDirection(new Vector3f(1, 0, 0));
            poses.pushPose();
            BedrockModelTransforms.transform(head, poses, () -> head.translateAndRotate(poses));
            // Head's X axis stays (1,0,0) despite its turned parent, because its entity-relative
            // rotation drops the inherited turn.
            axes[1] = poses.last().pose().transformDirection(new Vector3f(1, 0, 0));
        });
        assertEquals(-1, axes[0].z, 1.0e-5F);
        assertEquals(1, axes[1].x, 1.0e-5F);
    }

    /**
     * Pack resources that answer only pack.mcmeta, with the given metadata, and return null for
     * any other path.
     */
    private static PackResources serverPack(final String metadata) {
        return TranslatorJoins.pack(path -> path.equals("pack.mcmeta") ? metadata.getBytes(StandardCharsets.UTF_8) : null);
    }
}
