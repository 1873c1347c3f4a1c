/*
 * Builds a two-layer pack stack and follows it down three delivery paths. The bottom layer is a
 * plain pack; the top is a zipped server pack viewed through its "high" subpack. First, the stack
 * is exported as a payload pack, decoded back into layers and rebuilt into storage. Second, it is
 * converted into a Java pack that a local HTTP server hands out by name and checks by hash. Third,
 * it is hashed into a token that the client confirms over a custom payload channel to switch on a
 * UI context. Each test calls storage() for a fresh stack.
 */
package net.draberia.viabedrock.api.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.content.SubpackContent;
import net.draberia.viabedrock.api.resourcepack.content.ZipContent;
import net.draberia.viabedrock.api.resourcepack.http.ConvertedResourcePackCache;
import net.draberia.viabedrock.api.resourcepack.http.ResourcePackHttpServer;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResourcePackDeliveryTest {

    /**
     * Makes an in-memory pack whose manifest carries only the given header name.
     */
    static Content pack(final String name) {
        final Content content = new InMemoryContent();
        content.putString("manifest.json", "{\"header\":{\"name\":\"" + name + "\"}}");
        return content;
    }

    /**
     * Only pixel (0,0) gets the colour; the other three stay 0, so tests read the colour back from
     * (0,0).
     */
    static BufferedImage image(final int argb) {
        final BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb);
        return image;
    }

    /**
     * A vanilla-like pack at the bottom and a server pack with a selected subpack on top.
     */
    static ResourcePackStorage storage() throws Exception {
        final Content vanilla = pack("vanilla");
        vanilla.putString("texts/en_US.lang", "gui.done=Done ## comment\n");
        vanilla.putPngImage("textures/ui/arrow.png", image(0xFF0000FF));
        final Content server = pack("server");
        server.putPngImage("textures/ui/cartography_table_map.png", image(0xFF00FF00));
        server.putPngImage("textures/blocks/redstone_torch_on.png", image(0xFFFF0000));
        server.putString("textures/terrain_texture.json", "{\"texture_data\":{\"ruby\":{\"textures\":\"textures/blocks/ruby\"}}}");
        // The subpack's copy of the same file names ruby with a one-element array instead of a
        // string.
        server.putString("subpacks/high/textures/terrain_texture.json", "{\"texture_data\":{\"ruby\":{\"textures\":[\"textures/blocks/ruby_high\"]}}}");
        // The server pack is zipped and reopened, then viewed through subpack "high", whose files
        // stand in for base files of the same path.
        final ResourcePack top = new ResourcePack(new SubpackContent(new ZipContent(server.toZip()), "high"));
        // Packs are listed bottom to top, and only the top pack is in the server set.
        return new ResourcePackStorage(BaseGameVersion.parse("1.21.50"), List.of(new ResourcePack(vanilla), top), Set.of(top), true);
    }

    @Test
    void theExportedSourcesComeBackAsTheSameLayersOnTheClient() throws Exception {
        final ResourcePackStorage storage = storage();
        // The subpack's file wins over the base one, and its single array entry comes back as a
        // plain path.
        assertEquals("textures/blocks/ruby_high", storage.getTextures().terrainTextures().get("ruby"));

        final Content exported = NativeResourcePayloadPack.create(storage);
        // The index of exported sources sits in pack.mcmeta under the payload metadata section.
        final JsonObject index = exported.getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION);
        assertEquals(88, exported.getJson("pack.mcmeta").getAsJsonObject("pack").get("min_format").getAsInt());
        assertEquals("1.21.50", index.get("base_game_version").getAsString());
        final JsonArray packs = index.getAsJsonArray("packs");
        // The index lists packs bottom to top: the first is not a server pack, and the second
        // records its subpack.
        assertFalse(packs.get(0).getAsJsonObject().get("server").getAsBoolean());
        assertEquals("high", packs.get(1).getAsJsonObject().get("subpack").getAsString());

        // The client fetches each archive by its hash from the pack it was given.
        final var sources = BedrockResourcePackPayloads.prepare(index, sha -> {
            final byte[] archive = exported.get(BedrockResourcePackPayloads.PAYLOAD_DIRECTORY + sha + ".mcpack");
            return archive == null ? null : (InputStream) new ByteArrayInputStream(archive);
        });
        // Decoding yields one layer per indexed pack, in the same bottom-to-top order.
        final List<NativeActorLibrary.Layer> layers = BedrockResourcePackPayloads.decode(sources);
        assertEquals(2, layers.size());
        assertTrue(layers.get(1).server());
        // The top layer's file matches, byte for byte, what the stored top pack returns through
        // its subpack view.
        assertArrayEquals(storage.getPackStackTopToBottom().getFirst().content().get("textures/terrain_texture.json"), layers.get(1).resources().get("textures/terrain_texture.json"));
        // The translator's own layer view holds the same files, and the client's effect media take
        // the texts from them.
        assertEquals(layers.get(1).resources().keySet(), NativeActorLibrary.resources(storage.getPackStackBottomToTop(), storage::isServerPack).get(1).resources().keySet());
        // The first map from effects holds the language file, which only the bottom pack provides.
        assertTrue(NativeActorLibrary.effects(layers).getFirst().containsKey("texts/en_US.lang"));
        // The rebuilt storage reads the same definitions.
        assertEquals("textures/blocks/ruby_high", ResourcePackStorage.nativeActors(layers, BaseGameVersion.CURRENT).getTextures().terrainTexture("ruby", 0));
    }

    @Test
    void theConvertedPackIsServedToTheClientOnThisMachine() throws Exception {
        final ResourcePackStorage storage = storage();
        // Converts the storage into a Java pack that carries its zip bytes and their SHA-1.
        final ConvertedResourcePackCache.Pack pack = ResourcePackRewriter.convertedPack(storage);
        // The same packs are not converted twice.
        assertSame(pack, ResourcePackRewriter.convertedPack(storage()));

        final Content converted = new ZipContent(pack.bytes());
        assertNotNull(converted.getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION));
        // Cartography sprites from the server pack, server UI textures under their hashed ids.
        assertEquals(0xFF00FF00, converted.getShortnameImage("assets/viabedrock/textures/cartography/cartography_table_map").getImage().getRGB(0, 0));
        // Vanilla blocks re-textured from the server pack.
        assertEquals("viabedrock:block/native/redstone_torch_on", converted.getJson("assets/minecraft/models/block/redstone_torch.json").getAsJsonObject("textures").get("torch").getAsString());
        // UI textures are renamed to hashed ids; the part after the namespace gives the path under
        // assets/viabedrock.
        final String arrow = JsonUiProgram.textureId("textures/ui/arrow.png");
        assertTrue(converted.contains("assets/viabedrock/" + arrow.substring(arrow.indexOf(':') + 1)));

        final ResourcePackHttpServer server = new ResourcePackHttpServer();
        try {
            // serve registers the pack and returns the URL it can be fetched from.
            final String url = server.serve(pack);
            // The host must be the loopback address, IPv4 or IPv6.
            assertTrue(URI.create(url).getHost().equals("127.0.0.1") || URI.create(url).getHost().equals("[::1]"));
            final byte[] downloaded = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
            // The downloaded body must hash, as lowercase hex SHA-1, to the pack's recorded sha1.
            assertEquals(pack.sha1(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(downloaded)));
            assertSame(pack, server.getServedPack(url));
            // A URL with a changed file name matches no pack, both in the lookup and over HTTP,
            // where it gets 404.
            assertNull(server.getServedPack(url.replace(".zip", "0.zip")));
            assertEquals(404, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.replace(".zip", "0.zip"))).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        } finally {
            // Stopped in finally so the server closes even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void theClientsUiContextCountsOnlyForThesePacksOnAChannelItListensOn() throws Exception {
        final UserConnection user = new TranslatorSession().user;
        final ResourcePackStorage storage = storage();
        // The storage is attached to the connection so a confirmation can be checked against its
        // packs.
        user.put(storage);
        // The client must have registered this channel for the context to count there.
        user.get(ChannelStorage.class).addChannels(List.of("viabedrock:native_hud_inputs_v1"));
        // The client hashes the sources index of the pack it was given.
        final String token = NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(
            NativeResourcePayloadPack.create(storage).getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION)));

        // The token built from this storage's own index confirms context 5.
        confirm(user, new NativeUiContext.Confirmation(5, token));
        assertEquals(5, ResourcePackStorage.nativeUiContext(user, "viabedrock:native_hud_inputs_v1"));
        // A channel the client never registered reads 0.
        assertEquals(0, ResourcePackStorage.nativeUiContext(user, "viabedrock:other"));
        // A confirmation whose token does not match the index resets the context to 0.
        confirm(user, new NativeUiContext.Confirmation(6, "0".repeat(64)));
        assertEquals(0, ResourcePackStorage.nativeUiContext(user, "viabedrock:native_hud_inputs_v1"));
    }

    /**
     * Encodes the confirmation as a serverbound custom payload on NativeUiContext.CHANNEL and
     * passes it through the translation, which must return false.
     */
    private static void confirm(final UserConnection user, final NativeUiContext.Confirmation confirmation) throws Exception {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(packet, NativeUiContext.CHANNEL);
        NativeUiContext.Confirmation.TYPE.write(packet, confirmation);
        assertFalse(user.transformServerbound(packet));
    }

}
