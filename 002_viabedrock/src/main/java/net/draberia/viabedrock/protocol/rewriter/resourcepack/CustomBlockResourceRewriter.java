/*
 * Generates resource pack content that shows custom blocks through Java block states.
 * `submitTasks` queues one deferred job, and only when the storage holds custom block visuals.
 * That job writes two JSON summaries, then handles each visual. For each visual it resolves the
 * textures, re-encodes each one as a PNG with the alpha rules of its render method, and rewrites
 * the visual's model JSON to point at those exported sprites. Exports are shared by image identity
 * and alpha mode, and each file is named by the SHA-256 of its PNG bytes. Blockstate definitions
 * that map each assigned state id to its slot model are written last.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockProperties;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public class CustomBlockResourceRewriter implements ResourcePackRewriter.Rewriter {

    /**
     * Returns the ids of Java states that can carry a custom block and that no Bedrock state
     * already maps to. They are sorted by `carrierOrder` (reserved first, then note block, then
     * redstone wire, then the other carriers), with ties broken by ascending id, so callers taking
     * from the front use reserved states first.
     */
    public static List<Integer> availableStates() {
        // Collected into a set so the occupancy check in the stream below is a hash lookup and not
        // a scan of the mapping values.
        final Set<BlockState> occupied = new HashSet<>(BedrockProtocol.MAPPINGS.getBedrockToJavaBlockStates().values());
        return BedrockProtocol.MAPPINGS.getJavaBlockStates().entrySet().stream()
                .filter(entry -> CustomBlockStateDefinitions.carrier(entry.getKey()))
                .filter(entry -> !occupied.contains(entry.getKey()))
                .sorted(Comparator.<Map.Entry<BlockState, Integer>>comparingInt(entry -> carrierOrder(entry.getKey())).thenComparingInt(Map.Entry::getValue))
                .map(Map.Entry::getValue).toList();
    }

    /**
     * Sort key where lower sorts earlier. The reserved check runs first, so a reserved state gets
     * -1 even when it is also a note block or redstone wire.
     */
    private static int carrierOrder(final BlockState carrier) {
        if (CustomBlockStateDefinitions.reserved(carrier)) return -1;
        return switch (carrier.namespacedIdentifier()) {
            case "minecraft:note_block" -> 0;
            case "minecraft:redstone_wire" -> 1;
            default -> 2;
        };
    }

    /**
     * Maps a few Bedrock texture names to vanilla texture ids; for example,
     * "mushroom_block_skin_stem" becomes "minecraft:block/mushroom_stem", and obsidian and
     * crying_obsidian keep their names. Every other name yields null.
     * `CustomBlockTextures.resolve` uses a non-null result to skip its missing-tile fallback.
     */
    public static String vanillaTexture(final String texture) {
        final String renamed = switch (texture) {
            case "mushroom_block_skin_red" -> "red_mushroom_block";
            case "mushroom_block_skin_brown" -> "brown_mushroom_block";
            case "mushroom_block_inside" -> "mushroom_block_inside";
            case "mushroom_block_skin_stem" -> "mushroom_stem";
            case "obsidian", "crying_obsidian" -> texture;
            default -> null;
        };
        return renamed == null ? null : "minecraft:block/" + renamed;
    }

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        if (storage.getCustomBlockVisuals().isEmpty()) return;
        // The conversion is wrapped in a supplier, so it runs only when the submitter calls it.
        submitter.accept(() -> convertVisuals(storage));
    }

    private static Content convertVisuals(final ResourcePackStorage storage) {
        final Content result = new InMemoryContent();
        final CustomBlockTextures textures = new CustomBlockTextures(storage);
        // Keyed first by image identity, then by pixel mode. The same `LazyImage` used by several
        // visuals or faces with the same alpha handling is therefore encoded once and reuses its
        // sprite id.
        final Map<Content.LazyImage, Map<String, String>> exported = new IdentityHashMap<>();
        result.putJson("assets/viabedrock/custom_blocks.json", CustomBlockProperties.encode(storage.getCustomBlockVisuals().values()));
        result.putJson("assets/viabedrock/block_culling.json", CustomBlockCulling.encode(storage.getCustomBlockVisuals()));
        for (final CustomBlockVisual visual : storage.getCustomBlockVisuals().values()) {
            final Map<String, String> replacements = new HashMap<>();
            for (final Map.Entry<String, String> texture : visual.textures().entrySet()) {
                final Content.LazyImage image = textures.resolve(texture.getValue());
                // A texture that resolves to nothing, or whose image is null, gets no replacement,
                // so the model keeps its placeholder reference for that key.
                if (image == null || image.getImage() == null) continue;
                // Every texture key needs an entry in the render-method map, because `method` is
                // dereferenced below without a null check.
                final String method = visual.textureRenderMethods().get(texture.getKey());
                // All alpha_test methods share one cache key because `materialAlpha` treats them
                // the same; for example, "alpha_test" and "alpha_test_single_sided" on one image
                // produce a single PNG.
                final String pixels = method.startsWith("alpha_test") ? "alpha_test" : method;
                final String sprite = exported.computeIfAbsent(image, ignored -> new HashMap<>())
                        .computeIfAbsent(pixels, ignored -> exportTexture(result, image, method));
                // The key is the placeholder sprite id that the model JSON is matched against; for
                // example, state 42 with key "up" gives "viabedrock:block/custom/slot_42/up".
                replacements.put("viabedrock:block/custom/slot_" + visual.javaState() + "/" + texture.getKey(), sprite);
            }
            final JsonObject model = JsonParser.parseString(visual.modelJson()).getAsJsonObject();
            // The model must contain a "textures" object. Each entry is either a plain string or
            // an object with a "sprite" field, and either form is rewritten in place when its
            // value matches a placeholder.
            for (final Map.Entry<String, JsonElement> texture : model.getAsJsonObject("textures").entrySet()) {
                if (texture.getValue().isJsonObject()) {
                    final JsonObject sprite = texture.getValue().getAsJsonObject();
                    final String replacement = replacements.get(sprite.get("sprite").getAsString());
                    if (replacement != null) sprite.addProperty("sprite", replacement);
                } else {
                    final String replacement = replacements.get(texture.getValue().getAsString());
                    if (replacement != null) texture.setValue(new JsonPrimitive(replacement));
                }
            }
            result.putJson("assets/viabedrock/models/block/custom/slot_" + visual.javaState() + ".json", model);
        }
        // Entries keep the key order of the storage's visual map.
        final Map<Integer, String> models = new LinkedHashMap<>();
        storage.getCustomBlockVisuals().keySet().forEach(state -> models.put(state, "viabedrock:block/custom/slot_" + state));
        writeStateDefinitions(result, models);
        return result;
    }

    /**
     * Copies the image into ARGB, keeping RGB and setting alpha per method. The "opaque" method
     * forces 255. Any alpha_test method thresholds at 128, so alpha 127 becomes 0 and 128 becomes
     * 255. Other methods keep the source alpha. One row buffer is reused for every line, and
     * `getImage` must return non-null.
     */
    public static BufferedImage materialTexture(final Content.LazyImage texture, final String method) {
        final BufferedImage source = texture.getImage();
        final BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final int[] row = new int[source.getWidth()];
        for (int y = 0; y < source.getHeight(); y++) {
            source.getRGB(0, y, row.length, 1, row, 0, row.length);
            for (int x = 0; x < row.length; x++) row[x] = (row[x] & 0x00FFFFFF) | (materialAlpha(row[x], method) << 24);
            result.setRGB(0, y, row.length, 1, row, 0, row.length);
        }
        return result;
    }

    private static int materialAlpha(final int pixel, final String method) {
        return method.equals("opaque") ? 0xFF
                : method.startsWith("alpha_test") ? ((pixel >>> 24) >= 128 ? 0xFF : 0)
                : (pixel >>> 24);
    }

    /**
     * Encodes the processed image as PNG and stores it under a path named by the hex SHA-256 of
     * those bytes, then returns the matching resource id. Different images that encode to
     * identical PNG bytes end up on the same file.
     */
    private static String exportTexture(final Content result, final Content.LazyImage texture, final String method) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (final MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(bytes)) {
            ImageIO.write(materialTexture(texture, method), "png", output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final byte[] png = bytes.toByteArray();
        final String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
        final String path = "block/custom/shared/" + hash;
        result.put("assets/viabedrock/textures/" + path + ".png", png);
        return "viabedrock:" + path;
    }

    /**
     * Writes one JSON file per block returned by `CustomBlockStateDefinitions.create`. A name
     * without a namespace goes under minecraft: "note_block" becomes
     * assets/minecraft/blockstates/note_block.json, and "ns:x" becomes
     * assets/ns/blockstates/x.json.
     */
    private static void writeStateDefinitions(final Content result, final Map<Integer, String> models) {
        CustomBlockStateDefinitions.create(BedrockProtocol.MAPPINGS.getJavaBlockStates(), models).forEach((block, definition) -> {
            final int separator = block.indexOf(':');
            final String path = separator < 0 ? "minecraft/blockstates/" + block : block.substring(0, separator) + "/blockstates/" + block.substring(separator + 1);
            result.putJson("assets/" + path + ".json", definition);
        });
    }
}
