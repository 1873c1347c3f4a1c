/*
 * Collects the textures of every persona piece in a marketplace pack. Each metadata file at the
 * pack root is parsed, and each entry of its textures array is resolved against the pack's own
 * files and decoded. The result is returned as an unmodifiable list. Malformed metadata, a missing
 * or undecodable image, or more than 64 textures fails the whole read with an IOException, so no
 * partial list comes back.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The textures of a persona piece, as its .meta.json lists them under "textures": a path, or an
 * object with "texture" and an optional "tint_map" path.
 */
final class BedrockPersonaSources {
    private static final int MAX_TEXTURES = 64;

    private BedrockPersonaSources() {
    }

    static Iterable<Texture> read(final BedrockMarketplaceAssets.Pack pack) throws IOException {
        final List<Texture> textures = new ArrayList<>();
        for (final Map.Entry<String, byte[]> file : pack.files().entrySet()) {
            // Only metadata at the pack root is read. Any name containing a slash, which is any
            // file in a folder, is skipped.
            if (!file.getKey().endsWith(".meta.json") || file.getKey().contains("/")) continue;
            final JsonObject metadata;
            try {
                metadata = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (final RuntimeException invalid) {
                throw new IOException("Invalid persona piece metadata", invalid);
            }
            if (!metadata.has("textures")) continue;
            for (final JsonElement entry : metadata.getAsJsonArray("textures")) {
                final String texture = entry.isJsonObject() ? entry.getAsJsonObject().get("texture").getAsString() : entry.getAsString();
                final String tint = entry.isJsonObject() && entry.getAsJsonObject().has("tint_map")
                    ? entry.getAsJsonObject().get("tint_map").getAsString() : null;
                textures.add(new Texture(image(pack, texture), tint == null ? null : image(pack, tint)));
                // The check runs after adding, so 64 textures are accepted and the 65th fails the
                // read.
                if (textures.size() > MAX_TEXTURES) throw new IOException("Too many persona textures");
            }
        }
        return List.copyOf(textures);
    }

    private static BufferedImage image(final BedrockMarketplaceAssets.Pack pack, final String path) throws IOException {
        final byte[] bytes = pack.files().get(path);
        if (bytes == null) throw new IOException("Missing persona texture " + path);
        // ImageIO returns null instead of throwing when no reader knows the format, so null is
        // turned into an error here.
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("Unreadable persona texture " + path);
        return image;
    }

    record Texture(BufferedImage image, BufferedImage tintMap) {
    }
}
