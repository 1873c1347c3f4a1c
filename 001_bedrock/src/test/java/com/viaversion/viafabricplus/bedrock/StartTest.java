package com.viaversion.viafabricplus.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMapIcons;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockBossBarTints;
import com.viaversion.viafabricplus.bedrock.settings.impl.BedrockSettings;
import com.viaversion.viaversion.api.minecraft.GlobalBlockPosition;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.api.model.ChunkColumnState;
import net.draberia.viabedrock.api.model.DataDrivenScreenMessage;
import net.draberia.viabedrock.api.model.LastDeathLocation;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.MapDecorationsMessage;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.NativeBossBarTints;
import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.PrimitiveShapesMessage;
import net.draberia.viabedrock.api.model.ServerSettingsFormMessage;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.TrimDataStorage;
import net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {
    private static final String MOD_ID = "viafabricplus-bedrock";
    private static final String MAIN = "com.viaversion.viafabricplus.bedrock.block.BedrockCarrierBlocks";
    private static final String MIXIN_PACKAGE = "com.viaversion.viafabricplus.bedrock.injection.mixin";

    /**
     * As the start command does: the loader starts the mods, then the host loads the translator.
     */
    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * The loader reads the mod's fabric.mod.json and runs its main entrypoint (the carrier blocks)
     * and then its client entrypoint (this mod's entry class). With the default size property,
     * 16384 reserved states need four carrier blocks, which the translator's mappings take once it
     * is loaded; the client entrypoint registers the features, here the native resource channel of
     * the configuration phase.
     */
    @Test
    void loaderStartsTheModFromItsMetadata() {
        final FabricLoaderImpl.Mod mod = FabricLoaderImpl.INSTANCE.mods().stream().filter(candidate -> candidate.id().equals(MOD_ID)).findFirst().orElseThrow();
        assertEquals(List.of(MAIN), mod.entrypoints("main"));
        assertEquals(List.of(ViaFabricPlusBedrock.class.getName()), mod.entrypoints("client"));

        assertNotNull(ViaFabricPlusBedrock.impl());
        int carriers = 0;
        for (final Block block : BuiltInRegistries.BLOCK) {
            if (BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(MOD_ID)) {
                carriers++;
            }
        }
        assertEquals(4, carriers);
        assertEquals(4, BedrockProtocol.MAPPINGS.getReservedJavaBlocks().blocks().size());
        assertTrue(ClientConfigurationNetworkAddon.globalReceivers().contains(Identifier.parse("viabedrock:native_resources")));
    }

    /**
     * The start example's path: the example file's trim data stays on the translator's
     * connection, where the mod reads it through the host mod; the receivers the entry class
     * registers are announced to the translator at join; and a payload the translator sends for
     * the client, as its packet handlers do, reaches the mod's receiver, which the disconnect
     * clears.
     */
    @Test
    void examplePacketsGoThroughTheTranslatorToTheMod() throws IOException {
        final UUID bar = UUID.randomUUID();
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            ExampleClient.read(Path.of("..", ExampleClient.PACKETS)).forEach(session::receive);
            assertEquals(2, ViaFabricPlus.api().userConnection().get(TrimDataStorage.class).patterns().size());
            assertTrue(session.user().get(ChannelStorage.class).hasChannel(NativeBossBarTints.CHANNEL));
            // The payloads that the sample's chunk, form, sound, camera instructions and debug shape yield reach the mod's receivers.
            assertTrue(session.received().containsAll(Stream.of(ChunkColumnState.CHANNEL, NativeFormMessage.CHANNEL, SoundPlaybackMessage.CHANNEL,
                CameraPositionState.CHANNEL, PrimitiveShapesMessage.CHANNEL).map(Identifier::parse).toList()), "received " + session.received());

            TranslatorJoins.receive(session, NativeBossBarTints.CHANNEL, NativeBossBarTints.TYPE, new NativeBossBarTints(List.of(new NativeBossBarTints.Bar(bar, 0x3366CC))));
            assertEquals(0xFF3366CC, BedrockBossBarTints.argb(bar));
        } finally {
            session.close();
        }
        assertNull(BedrockBossBarTints.argb(bar));
    }

    /**
     * The entry class joins the last death location: the translator's payload reaches the local
     * player as its recovery compass target.
     */
    @Test
    void lastDeathLocationReachesThePlayer() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            minecraft.player = new LocalPlayer(minecraft, null, minecraft.getConnection());
            final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, session.user());
            payload.write(Types.STRING, LastDeathLocation.CHANNEL);
            payload.write(LastDeathLocation.TYPE, new LastDeathLocation(new GlobalBlockPosition("minecraft:the_nether", 1, 70, -8)));
            payload.send(BedrockProtocol.class);
            assertEquals(Optional.of(GlobalPos.of(Level.NETHER, new BlockPos(1, 70, -8))), minecraft.player.getLastDeathLocation());
        } finally {
            minecraft.player = null;
            session.close();
        }
    }

    /**
     * The entry class joins map decorations: the translator's payload gives the map its Bedrock
     * icon from the built-in atlas, and the disconnect drops it.
     */
    @Test
    void mapDecorationsReachTheMapIcons() throws InterruptedException {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, session.user());
            payload.write(Types.STRING, MapDecorationsMessage.CHANNEL);
            payload.write(MapDecorationsMessage.TYPE, new MapDecorationsMessage(5, List.of(new MapDecorationsMessage.Decoration(1, 0xFFFFFFFF))));
            payload.send(BedrockProtocol.class);
            BedrockMapIcons.Icon icon = null;
            for (int tries = 0; tries < 200 && (icon = BedrockMapIcons.icon(5, 0, 1)) == null; tries++) Thread.sleep(10);
            assertNotNull(icon);
            assertEquals(0.25F, icon.u0());
        } finally {
            session.close();
        }
        assertNull(BedrockMapIcons.icon(5, 0, 1));
    }

    /**
     * The entry class joins the actor store: an actor snapshot the translator sends reaches
     * BedrockActorState on the client thread, and the disconnect empties the store.
     */
    @Test
    void actorSnapshotsReachTheActorStore() {
        final UUID actor = new UUID(7, 8);
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            TranslatorJoins.actor(session, actor, new UUID(9, 10), false, 42L, "minecraft:pig");
            assertEquals("minecraft:pig", BedrockActorState.state(actor).identifier());
        } finally {
            session.close();
        }
        assertNull(BedrockActorState.state(actor));
    }

    /**
     * The entry class joins the input permissions: the translator's locks reach the client's
     * input, and the disconnect lifts them.
     */
    @Test
    void inputPermissionsReachTheInput() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, session.user());
            payload.write(Types.STRING, PlayerInputPermissions.CHANNEL);
            payload.write(PlayerInputPermissions.TYPE, new PlayerInputPermissions(0x51));
            payload.send(BedrockProtocol.class);
            assertEquals(new PlayerInputPermissions(0x51), BedrockInputPermissions.current());
        } finally {
            session.close();
        }
        assertEquals(PlayerInputPermissions.NONE, BedrockInputPermissions.current());
    }

    /**
     * The receivers that the entry class and the features it registers (movement, player modes,
     * vehicles, corrections, camera, locator bar, forms) add at join are announced to the
     * translator, which sends on a channel only once the client has it.
     */
    @Test
    void joinedReceiversAreAnnouncedToTheTranslator() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final ChannelStorage channels = session.user().get(ChannelStorage.class);
            for (final String channel : List.of(MovementEffect.CHANNEL, PlayerModeMessage.CHANNEL, VehiclePredictionContext.CHANNEL,
                    PlayerCorrection.CHANNEL, ActorMotionCommand.CHANNEL, CameraPositionState.CHANNEL, CameraTrackingState.CHANNEL,
                    CameraSplineState.CHANNEL, CameraFollowState.CHANNEL, LocatorBarSnapshot.CHANNEL, NativeFormMessage.CHANNEL,
                    ServerSettingsFormMessage.CHANNEL, DataDrivenScreenMessage.CHANNEL)) {
                assertTrue(channels.hasChannel(channel), channel);
            }
        } finally {
            session.close();
        }
    }

    /**
     * A mixin class in the build that its config does not list is never applied, and a listed
     * name whose class is not in the build fails the config.
     */
    @Test
    void mixinConfigListsEveryMixinInTheBuild() throws IOException, URISyntaxException {
        final Set<String> listed = new TreeSet<>();
        try (Reader reader = new InputStreamReader(StartTest.class.getResourceAsStream("/viafabricplus-bedrock.mixins.json"), StandardCharsets.UTF_8)) {
            final var config = JsonParser.parseReader(reader).getAsJsonObject();
            assertEquals(MIXIN_PACKAGE, config.get("package").getAsString());
            for (final String side : List.of("mixins", "client")) {
                if (config.has(side)) {
                    for (final JsonElement name : config.getAsJsonArray(side)) {
                        assertTrue(listed.add(name.getAsString()), "listed twice: " + name);
                    }
                }
            }
        }

        // In the build: the mixin classes on the class path, which the compiler excludes leave out.
        final Path built = Path.of(StartTest.class.getClassLoader().getResource(MIXIN_PACKAGE.replace('.', '/')).toURI());
        final Set<String> inBuild = names(built, ".class");
        assertTrue(listed.containsAll(inBuild), "not listed: " + difference(inBuild, listed));
        assertTrue(inBuild.containsAll(listed), "listed but not in the build: " + difference(listed, inBuild));
    }

    private static Set<String> names(final Path root, final String extension) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            final Set<String> names = new TreeSet<>();
            files.map(root::relativize).map(Path::toString)
                // Nested and anonymous classes are part of their mixin.
                .filter(name -> name.endsWith(extension) && !name.contains("$"))
                .forEach(name -> names.add(name.substring(0, name.length() - extension.length()).replace(root.getFileSystem().getSeparator(), ".")));
            return names;
        }
    }

    private static Set<String> difference(final Set<String> from, final Set<String> remove) {
        final Set<String> left = new TreeSet<>(from);
        left.removeAll(remove);
        return left;
    }

    /**
     * A Bedrock server typed without a port is joined on the Bedrock default port while the
     * setting is on; an address with a port, another version, or the setting off leave it as typed.
     */
    @Test
    void bedrockAddressGetsItsDefaultPort() {
        final BedrockSettings settings = ViaFabricPlusBedrock.impl().settings();
        assertEquals("play.example:19132", settings.replaceDefaultPort("play.example", BedrockProtocolVersion.BEDROCK_LATEST));
        assertEquals("play.example:1234", settings.replaceDefaultPort("play.example:1234", BedrockProtocolVersion.BEDROCK_LATEST));
        assertEquals("play.example", settings.replaceDefaultPort("play.example", ProtocolVersion.v26_3));
        settings.replaceDefaultPort().setActive(false);
        try {
            assertEquals("play.example", settings.replaceDefaultPort("play.example", BedrockProtocolVersion.BEDROCK_LATEST));
        } finally {
            settings.replaceDefaultPort().setActive(true);
        }
    }
}
