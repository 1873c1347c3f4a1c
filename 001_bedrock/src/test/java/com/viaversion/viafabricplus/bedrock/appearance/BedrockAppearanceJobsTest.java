/*
 * Checks the Bedrock appearance and sound code: bundled assets and geometry, skin packs, actor
 * animations, server and level sounds, captions, skin-change exchange, the local appearance store,
 * the account character services and animation effects. Most tests build their input inline as
 * JSON text, byte buffers or images, and hand it straight to the class under test. Payloads go
 * through their stream codec on a fresh RegistryFriendlyByteBuf, so what reaches the next step has
 * been written to the wire and read back. Tests that touch shared client state start the loader,
 * open a session and restore settings, player and session in finally. Tests that write files get a
 * JUnit temporary directory, and the character test points a system property at the services
 * address and clears it afterwards.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.settings.impl.BedrockSettings;
import io.netty.buffer.Unpooled;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.model.PlaySound;
import net.fabricmc.loader.impl.launch.BedrockAccountServicesStandIn;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tests share no fields, so they can run in any order.
 */
class BedrockAppearanceJobsTest {

    /**
     * The bundled archives pass their checksums and limits and give the player library; the
     * standard geometries come from legacy inheritance, the slim one with its own arms.
     */
    @Test
    void builtinLibraryLoadsWithTheStandardGeometries() throws Exception {
        // load() returns contents, not the library itself, so the library is taken from them.
        final BedrockResourceLibrary library = BedrockBuiltinAssets.load().library();
        assertNotNull(library.entity("minecraft:player"));
        final String geometry = BedrockVanillaSkins.geometry().toString();
        assertTrue(geometry.contains("\"geometry.humanoid.custom\"") && geometry.contains("\"geometry.humanoid.customSlim\""));
        // The model lookup passed as the last argument is how inherited parents are found. The
        // slim result must list its bones after inheritance is resolved.
        final var slim = BedrockLegacyGeometry.read(library.model("geometry.humanoid.customSlim"), "geometry.humanoid.customSlim", library::model);
        assertEquals(6, slim.getAsJsonArray("bones").size());
        // The slim geometry is told apart by its arm: the first cube of leftArm must be 3 wide.
        assertEquals(3, slim.getAsJsonArray("bones").asList().stream().filter(bone -> bone.getAsJsonObject().get("name").getAsString().equals("leftArm"))
            .findFirst().orElseThrow().getAsJsonObject().getAsJsonArray("cubes").get(0).getAsJsonObject().getAsJsonArray("size").get(0).getAsInt());
        // A geometry with no bones and a lookup that finds nothing gives null rather than an empty
        // model.
        assertNull(BedrockLegacyGeometry.read(JsonParser.parseString("{}").getAsJsonObject(), "geometry.none", id -> null));
    }

    /**
     * The bundled Standard pack reads as its two skins, Alex slim, and a skin's animation graph
     * builds from the library.
     */
    @Test
    void standardSkinPackAndItsAnimationsLoad() {
        // loadStandard is asynchronous, and join blocks the test until the pack is read.
        final BedrockClassicSkinPack pack = BedrockClassicAssets.loadStandard().join();
        assertEquals(List.of("Steve", "Alex"), pack.skins().stream().map(BedrockClassicSkinPack.Skin::name).toList());
        assertTrue(pack.skins().get(1).slim());
        // The graph is built from the first skin's options, so Steve's options must resolve
        // against the library without failing.
        assertNotNull(BedrockClassicAssets.animations(pack.skins().get(0).options()).join());
    }

    /**
     * An animation declared under a mixed-case name plays, and a controller at half weight moves
     * its bones half way.
     */
    @Test
    void actorAnimationsPlayByNameAtTheirControllersWeight() throws Exception {
        // The controller's weight is given as the string "0.5", which is read as a script value.
        // The animation key keeps its mixed case in both the actor file and the animation file.
        final BedrockActorAnimation actor = BedrockActorAnimation.read(
            JsonParser.parseString("{\"animations\":{\"ctrl\":\"controller.animation.test\",\"wave\":\"animation.Test.Wave\"},\"scripts\":{\"animate\":[{\"ctrl\":\"0.5\"}]}}").getAsJsonObject(),
            java.util.Map.of(),
            JsonParser.parseString("{\"animation.Test.Wave\":{\"bones\":{\"head\":{\"rotation\":[0,90,0]}}}}").getAsJsonObject(),
            JsonParser.parseString("{\"controller.animation.test\":{\"states\":{\"default\":{\"animations\":[\"wave\"]}}}}").getAsJsonObject(),
            "1.10.0");
        // Sampled at time 0 with empty variable and query maps, so only the controller weight
        // scales the bone.
        final var pose = actor.playback().sample(0F, new BedrockActorAnimation.Frame(java.util.Map.of(), java.util.Map.of()));
        // Worked number: the wave sets head yaw to 90 and the controller weight is 0.5, so the
        // pose yaw is 90 × 0.5 = 45.
        assertEquals(45F, pose.get("head").rotation().y(), 1e-4F);
    }

    /**
     * A server play-sound payload resolves to the library's decoded sample, and a sound bank's first
     * sample ends where the next begins; server streams repeat by their loop count and start at the
     * seek second; fades run linearly.
     */
    @Test
    void serverSoundsResolveAndStreamWithLoopsAndFades() throws Exception {
        // The message is encoded and decoded first, so the resolver sees what the client would
        // receive, not the object built here.
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        final SoundPlaybackMessage.Play sent = new SoundPlaybackMessage.Play(new PlaySound("random.click", new BlockPosition(8, 16, -4), 1F, 1.5F, 1, false, null, 7L), "", 0);
        SoundPlaybackPayload.CODEC.encode(buffer, new SoundPlaybackPayload(sent));
        final SoundPlaybackMessage.Play play = (SoundPlaybackMessage.Play) SoundPlaybackPayload.CODEC.decode(buffer).message();
        // Resolution starts from the name "random.click" and the pitch of 1.5 carried in the
        // message.
        final BedrockBuiltinAssets.Contents.ResolvedSound sound = BedrockServerSounds.resolve(play);
        assertEquals("ui", sound.event().category());
        assertEquals(1.5F, sound.selection().pitch());
        // The sample rate and length come from the bundled decoded sample, so changing the assets
        // changes these expectations.
        assertEquals(22050, sound.audio().sampleRate());
        assertEquals(128, sound.audio().pcm().length);

        // A bank of two samples: the first runs up to the second's offset, 1 * 32 bytes in.
        final ByteBuffer bank = ByteBuffer.allocate(0x3C + 16 + 64).order(ByteOrder.LITTLE_ENDIAN);
        // Header integers are written little-endian to match the buffer order set above. Any
        // change to the byte order breaks the read.
        bank.putInt(0x35425346).putInt(1).putInt(2).putInt(16).putInt(0).putInt(64).putInt(2);
        // The two 8-byte entries start at 0x3C. The allocation covers those 0x3C header bytes, the
        // 16 entry bytes and 64 more.
        bank.position(0x3C);
        bank.putLong(5 << 1).putLong(1L << 7);
        assertEquals(32, BedrockSoundBank.read(bank.array()).pcm().length);

        // Format: 4 frames a second, 16-bit signed little-endian mono, so one frame is 2 bytes and
        // the 8-byte sample lasts one second.
        final AudioFormat format = new AudioFormat(4, 16, 1, true, false);
        final byte[] pcm = {1, 0, 2, 0, 3, 0, 4, 0};
        // The stream is built with the sample, its format, a loop count of 1 and a seek of 0.5
        // seconds.
        final BedrockPcmStream stream = new BedrockPcmStream(pcm, format, 1, 0.5F);
        final ByteBuffer read = stream.read(64);
        final byte[] played = new byte[read.remaining()];
        read.get(played);
        // Worked trace: seeking 0.5 s skips 2 frames, 4 bytes, so play starts at {3,0,4,0}. One
        // loop then repeats the whole 8 bytes, 12 bytes in all.
        assertArrayEquals(new byte[]{3, 0, 4, 0, 1, 0, 2, 0, 3, 0, 4, 0}, played);
        // After the loop the stream is exhausted and a further read yields an empty buffer, not a
        // rewind.
        assertEquals(0, stream.read(64).remaining());
        // The two calls pin how the stream answers remainingLoops for inputs 1 and 2 once it has
        // finished.
        assertEquals(1, stream.remainingLoops(1));
        assertEquals(0, stream.remainingLoops(2));

        final BedrockSoundEnvelope envelope = new BedrockSoundEnvelope(1F);
        // Fades from volume 1 to 0 over 2 seconds starting at time 0. Times passed to volume are
        // in nanoseconds.
        envelope.fade(2F, 0F, 0L);
        // Halfway through the two-second fade, linear interpolation gives 1 − 0.5 = 0.5.
        assertEquals(0.5F, envelope.volume(1_000_000_000L), 1e-6F);
        // Past the fade's end the volume stays at its target instead of going on down.
        assertEquals(0F, envelope.volume(3_000_000_000L));
    }

    /**
     * A level event maps through sounds.json to its sound with the configured volume and pitch;
     * unknown or malformed names play nothing.
     */
    @Test
    void levelSoundEventsUseTheirConfiguredSound() throws Exception {
        // Each test loads the built-in assets again rather than sharing a library.
        final BedrockResourceLibrary library = BedrockBuiltinAssets.load().library();
        // The event name is written "Click", yet it resolves to random.click. A seeded Random
        // keeps any random choice of sound the same between runs.
        final BedrockResourceLibrary.LevelSound sound = library.levelSound("minecraft:Click", new Random(1));
        assertEquals(new BedrockResourceLibrary.LevelSound("random.click", 1F, 1F), sound);
        // An unknown event and a name with illegal characters both give null, and neither throws.
        assertNull(library.levelSound("minecraft:missing", new Random(1)));
        assertNull(library.levelSound("bad name!", new Random(1)));
    }

    /**
     * With captions on, a heard server sound's caption is drawn in the chosen corner; with own
     * captions hidden, a sound from inside the player adds none.
     */
    @Test
    void captionsAreDrawnInTheChosenCornerWithoutOwnSounds() throws Exception {
        // Starting is idempotent, so this works whether or not another test class has already
        // started the loader.
        TranslatorJoins.start();
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final BedrockSettings settings = ViaFabricPlusBedrock.impl().settings();
        final List<String> shown = new ArrayList<>();
        // The override records each drawn string instead of rendering it, with y turned into a
        // distance from the bottom of the GUI.
        final GuiGraphicsExtractor hud = new GuiGraphicsExtractor(minecraft, new GuiRenderState(), 0, 0) {
            @Override
            public void text(final Font font, final String text, final int x, final int y, final int color, final boolean shadow) {
                // The subtraction is why the expected "4, 15" reads as 4 from the left and 15 from
                // the bottom, matching the bottom-left corner.
                shown.add(text + " at " + x + ", " + (this.guiHeight() - y));
            }
        };
        final JsonObject corner = new JsonObject();
        try {
            // A player inside a real client level is needed because captions are judged against
            // the player's position.
            minecraft.player = new LocalPlayer(minecraft, new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false), minecraft.getConnection());
            minecraft.player.setPos(0, 64, 0);
            settings.captions().setActive(true);
            settings.hideOwnCaptions().setActive(true);
            corner.addProperty("caption_position", "BOTTOM_LEFT");
            // The corner is read from a JSON object, the same way settings are loaded. The finally
            // block reads the same object back to restore the corner.
            settings.captionPosition().read(corner);
            // This sound is 80 blocks along x from the player, so it counts as heard from
            // elsewhere and gets a caption.
            BedrockSoundCaptions.accept(new SoundPlaybackMessage.Play(new PlaySound("random.click", new BlockPosition(80, 512, 0), 1F, 1F, 0, false, null, null), "", 0),
                ListenerTransform.INITIAL);
            BedrockSoundCaptions.draw(hud);
            assertEquals(List.of("Click at 4, 15"), shown);

            // Clearing first means the second draw can only show what the next sound adds.
            BedrockSoundCaptions.clear();
            // This sound shares the player's x and z. With hideOwnCaptions on, it must add no
            // caption.
            BedrockSoundCaptions.accept(new SoundPlaybackMessage.Play(new PlaySound("random.click", new BlockPosition(0, 512, 0), 1F, 1F, 0, false, null, null), "", 0),
                ListenerTransform.INITIAL);
            shown.clear();
            BedrockSoundCaptions.draw(hud);
            assertEquals(List.of(), shown);
        } finally {
            // Settings belong to the single mod instance and outlive this test. They are reset to
            // top-right and off so later tests start from known values.
            corner.addProperty("caption_position", "TOP_RIGHT");
            settings.captionPosition().read(corner);
            settings.captions().setActive(false);
            settings.hideOwnCaptions().setActive(false);
            BedrockSoundCaptions.clear();
            // The player is cleared before the session closes, so no later test sees this test's
            // level.
            minecraft.player = null;
            session.close();
        }
    }

    /**
     * A worn skin is split into skin-change fragments that cross the wire; the translator's result
     * completes its request, and a disconnect leaves the other requests unconfirmed.
     */
    @Test
    void skinChangeRequestsMatchTheirResults() throws Exception {
        final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // Only the selection, the image, the names and the empty options are set. The cape,
        // persona and other nullable parts stay null.
        final var appearance = new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.CUSTOM, true, image, null,
            "Pack", "Skin", null, BedrockClassicOptions.EMPTY, null);
        // The skin data is built with "{}" as its geometry text before it is encoded to bytes.
        final byte[] encoded = NativeSkinFragment.encode(appearance.skinData("{}"));
        final UUID request = UUID.randomUUID();
        final List<NativeSkinChange> fragments = new ArrayList<>();
        // split calls back once per fragment, and each fragment is round-tripped through the codec
        // before it is kept.
        NativeSkinChange.split(request, encoded, fragment -> {
            final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
            NativeSkinChangePayload.CODEC.encode(buffer, new NativeSkinChangePayload(fragment));
            fragments.add(NativeSkinChangePayload.CODEC.decode(buffer).fragment());
        });
        // The fragment lengths must add up to exactly the encoded size, so the split neither drops
        // nor pads bytes.
        assertEquals(encoded.length, fragments.stream().mapToInt(fragment -> fragment.data().length).sum());

        final SkinChangeSession<Object> session = new SkinChangeSession<>();
        final Object connection = new Object();
        // Both requests are registered on the same connection object, so the disconnect below
        // reaches both.
        final CompletableFuture<Boolean> confirmed = session.begin(connection, request);
        final CompletableFuture<Boolean> pending = session.begin(connection, UUID.randomUUID());
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        NativeSkinChangeResultPayload.CODEC.encode(buffer, new NativeSkinChangeResultPayload(new NativeSkinChange.Result(request, true)));
        final NativeSkinChange.Result result = NativeSkinChangeResultPayload.CODEC.decode(buffer).result();
        // Only the request whose id came back in the result is completed, with the decoded
        // confirmed flag.
        session.complete(connection, result.request(), result.confirmed());
        // Disconnecting settles every request still open on that connection as false rather than
        // leaving its future hanging.
        session.disconnect(connection);
        assertTrue(confirmed.join());
        assertFalse(pending.join());
    }

    /**
     * A worn classic skin is saved on this machine and comes back the same; removing it makes the
     * account fall back to the standard skin. A character worn again without a cape loses its cape.
     */
    @Test
    void appearanceStoreKeepsWornSkinsPerAccount(@TempDir final Path root) throws Exception {
        final BedrockAppearanceStore store = new BedrockAppearanceStore(root);
        // The account id comes from an auth manager built with a fixed id and name, so it is the
        // same on every run.
        final String account = BedrockAppearanceStore.accountId(new BedrockAuthManager("2535400000000001", "Tester"));
        // With nothing stored yet, load falls back to the STEVE selection.
        assertEquals(BedrockAppearanceStore.Selection.STEVE, store.load(account).selection());
        final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // One marked pixel is enough to prove the image is written and read back unchanged.
        image.setRGB(3, 4, 0xFF112233);
        store.wear(account, new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.CUSTOM, true, image, null,
            "Pack", "Skin", null, new BedrockClassicOptions(java.util.Map.of(), java.util.Map.of("enable_attachables", false)), null));
        final BedrockAppearanceStore.Appearance worn = store.load(account);
        assertEquals(BedrockAppearanceStore.Selection.CUSTOM, worn.selection());
        assertEquals(0xFF112233, worn.image().getRGB(3, 4));
        // The rendering option set on the worn skin must come back inside the skin resource patch
        // JSON.
        assertEquals(false, BedrockClassicOptions.read(JsonParser.parseString(worn.skinData("").skinResourcePatch()).getAsJsonObject()).rendering().get("enable_attachables"));
        final List<BedrockAppearanceStore.SavedSkin> saved = store.savedSkins(account);
        assertEquals(List.of("Skin"), saved.stream().map(BedrockAppearanceStore.SavedSkin::name).toList());
        // Removing the only saved skin also drops the worn appearance, so load falls back to
        // STEVE.
        store.removeSavedSkin(account, saved.getFirst().id());
        assertTrue(store.savedSkins(account).isEmpty());
        assertEquals(BedrockAppearanceStore.Selection.STEVE, store.load(account).selection());
        // Three arbitrary bytes are not a valid cape image, and reading them throws IOException.
        assertThrows(java.io.IOException.class, () -> BedrockAppearanceStore.readCape(new byte[]{1, 2, 3}));
        final var persona = new BedrockAppearanceStore.Persona("hash", "{}");
        // Worn first with a 64×32 cape so that the next wear has a cape to clear.
        store.wear(account, new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.PERSONA, false, image,
            new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "", "Character", null, BedrockClassicOptions.EMPTY, persona));
        store.wear(account, new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.PERSONA, false, image, null,
            "", "Character", null, BedrockClassicOptions.EMPTY, persona));
        // Wearing the same character without a cape replaces the stored cape instead of keeping
        // the old one.
        assertNull(store.load(account).cape());
    }

    /**
     * Characters are made and edited on the account services; a stale profile hash is refused, a
     * priced piece stays unpaid until the payment check accepts it, and the active character becomes
     * the account's worn appearance.
     */
    @Test
    void characterServiceEditsAndPaysOnlyWhenConfirmed(@TempDir final Path root) throws Exception {
        final List<String> paid = new ArrayList<>();
        // The payment check is paid::contains, so an item counts as paid only once its id is added
        // to the list. try-with-resources shuts the services down.
        try (BedrockAccountServicesStandIn services = new BedrockAccountServicesStandIn(0, paid::contains)) {
            // The property points the profile calls at these services. finally clears it so other
            // tests use the default again.
            System.setProperty(BedrockCharacterProfiles.PROPERTY, services.address());
            final BedrockAuthManager account = new BedrockAuthManager("2535400000000002", "Tester");
            BedrockCharacterProfiles.AccountWardrobe wardrobe = BedrockCharacterProfiles.load(account).join();
            assertEquals(0, wardrobe.activeSlot());
            // Creating a starter character in slot 1 also makes that slot active.
            wardrobe = BedrockCharacterProfiles.createStarterCharacter(account, 1, "", BedrockCharacterProfiles.Starter.DARK).join();
            assertEquals(1, wardrobe.activeSlot());
            final String hash = wardrobe.slots().getFirst().profileHash();
            // The edit sends the hash read from the wardrobe. Each successful change gives the
            // profile a new hash.
            wardrobe = BedrockCharacterProfiles.changeHeight(account, 1, hash, BedrockCharacterProfiles.Height.TALL).join();
            assertEquals(BedrockCharacterProfiles.Height.TALL, BedrockCharacterProfiles.height(wardrobe.slots().getFirst()).orElseThrow());
            // Reusing the pre-edit hash is refused, and the failure surfaces as
            // CompletionException from join.
            assertThrows(CompletionException.class, () -> BedrockCharacterProfiles.changeHeight(account, 1, hash, BedrockCharacterProfiles.Height.SHORT).join());

            final BedrockCharacterProfiles.WardrobeItem braids = BedrockCharacterProfiles.loadItems(account, BedrockCharacterProfiles.Category.HAIRS).join()
                .stream().filter(item -> item.id().equals("hair.braids")).findFirst().orElseThrow();
            // A priced item cannot be equipped before it is acquired.
            assertFalse(braids.canEquip());
            // Acquiring fails while the payment check has no record of the item.
            assertThrows(CompletionException.class, () -> BedrockMarketplaceTransactions.acquire(account, BedrockCharacterProfiles.Category.HAIRS, braids).join());
            paid.add("hair.braids");
            // Once the id is in the paid list, acquisition succeeds and the returned items mark
            // braids as equippable.
            assertTrue(BedrockMarketplaceTransactions.acquire(account, BedrockCharacterProfiles.Category.HAIRS, braids).join()
                .stream().filter(item -> item.id().equals("hair.braids")).findFirst().orElseThrow().canEquip());
            // The balance stays 0, since paying goes through the payment check and not through a
            // balance.
            assertEquals(0, BedrockMarketplaceTransactions.balance(account).join());

            final BedrockAppearanceStore store = new BedrockAppearanceStore(root);
            final String accountId = BedrockAppearanceStore.accountId(account);
            // The active character's model is imported into a fresh store under the derived
            // account id.
            BedrockCharacterProfiles.loadActiveModel(account).join().importInto(store, accountId);
            // The store links the account to the first slot, and the worn selection becomes
            // PERSONA.
            assertTrue(store.usesAccountCharacter(accountId, wardrobe.slots().getFirst()));
            assertEquals(BedrockAppearanceStore.Selection.PERSONA, store.load(accountId).selection());
        } finally {
            System.clearProperty(BedrockCharacterProfiles.PROPERTY);
        }
    }

    /**
     * Animation effects sit in time order, keep their locator, and follow the actor unless
     * bind_to_actor is false; a controller state's effects fire on entry.
     */
    @Test
    void animationEffectsReadInTimeOrder() throws Exception {
        // Keys are times in seconds, written out of order. A value may be one object or an array
        // of objects.
        final var sounds = BedrockAnimationSound.read(JsonParser.parseString("{\"1.5\":{\"effect\":\"b\"},\"0.25\":[{\"effect\":\"a\",\"locator\":\"head\"}]}"));
        // Entries come back sorted by time, and one without a locator has a null locator.
        assertEquals(List.of(new BedrockAnimationSound(0.25F, "a", "head"), new BedrockAnimationSound(1.5F, "b", null)), sounds);
        final var particles = BedrockAnimationParticle.entries(JsonParser.parseString("[{\"effect\":\"x\",\"bind_to_actor\":false},{\"effect\":\"y\"}]"));
        // bind_to_actor false detaches the first particle, and the second follows the actor
        // because it sets nothing.
        assertFalse(particles.get(0).attached());
        assertTrue(particles.get(1).attached());
        // A negative time key is rejected with IOException rather than sorted first.
        assertThrows(java.io.IOException.class, () -> BedrockAnimationSound.read(JsonParser.parseString("{\"-1\":{\"effect\":\"a\"}}")));
    }
}
