/*
 * Keeps the latest native decoration list for each map id and pairs Java map decorations with it
 * by position. The first message starts a background load of the icon images from the server
 * resources. The loaded textures are then registered on the client thread. clear() releases those
 * textures and increments a generation counter so that a load still in flight discards its
 * results.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.MapDecorationsMessage;

/// Correlates Bedrock's map-marker stream with a Java map and renders it from the server's pack.
public final class BedrockMapIcons {

    /**
     * The shared icon atlas is a 4 by 4 grid that covers decoration types 0 to 15.
     */
    static final String ATLAS = "textures/map/map_icons";

    private static final List<String> STRUCTURES = List.of(
        "village_desert", "village_plains", "village_savanna", "village_snowy", "village_taiga",
        "jungle_temple", "swamp_hut", "trial_chambers", "abandoned_camp", "ancient_city", "mineshaft",
        "desert_pyramid", "warm_ocean_ruins"
    );

    private static final Map<Integer, List<MapDecorationsMessage.Decoration>> DECORATIONS = new HashMap<>();
    private static final Map<String, Identifier> TEXTURES = new HashMap<>();
    /**
     * loading stops repeated load() calls, and generation identifies the current session for
     * asynchronous results.
     */
    private static boolean loading;
    private static long generation;

    private BedrockMapIcons() {
    }

    public static void accept(final MapDecorationsMessage message) {
        DECORATIONS.put(message.mapId(), message.decorations());
        // A load starts only when no textures exist and none is already loading.
        if (!loading && TEXTURES.isEmpty()) {
            load();
        }
    }

    /// Returns the native icon for a Java decoration, or null when the decoration lists don't line up.
    public static Icon icon(final int mapId, final int index, final int javaDecorations) {
        final List<MapDecorationsMessage.Decoration> decorations = DECORATIONS.get(mapId);
        // Positions are trusted only when both lists have the same length.
        if (decorations == null || decorations.size() != javaDecorations || index >= decorations.size()) {
            return null;
        }
        final MapDecorationsMessage.Decoration decoration = decorations.get(index);
        final Region region = region(decoration.type());
        if (region == null) {
            return null;
        }
        final Identifier texture = TEXTURES.get(region.path());
        return texture == null ? null : new Icon(texture, region.u0(), region.v0(), region.u1(), region.v1(), decoration.argb());
    }

    /**
     * Types 0 to 15 map to cells of the atlas. Type 6 gives u = (6 & 3)/4 = 0.5 and v = (6 >> 2)/4
     * = 0.25, so the region runs from 0.5, 0.25 to 0.75, 0.5. Type 16 gives null. Types 17 to 29
     * each map to a whole structure texture, with 17 being village_desert and 29 being
     * warm_ocean_ruins.
     */
    static Region region(final int type) {
        if (type < 0 || type >= 16) {
            if (type < 17 || type >= 17 + STRUCTURES.size()) {
                return null;
            }
            return new Region("textures/map/" + STRUCTURES.get(type - 17), 0, 0, 1, 1);
        }
        final float u = (type & 3) / 4.0f;
        final float v = (type >> 2) / 4.0f;
        return new Region(ATLAS, u, v, u + 0.25f, v + 0.25f);
    }

    public static void clear() {
        DECORATIONS.clear();
        // Incrementing the generation makes any pending load skip registration.
        generation++;
        loading = false;
        for (final Identifier texture : TEXTURES.values()) {
            Minecraft.getInstance().getTextureManager().release(texture);
        }
        TEXTURES.clear();
    }

    private static void load() {
        loading = true;
        // Captured now so the client-thread step can tell whether clear() ran in the meantime.
        final long expected = generation;
        CompletableFuture.supplyAsync(() -> {
            final Map<String, byte[]> images = new LinkedHashMap<>();
            try {
                final BedrockResourceLibrary library = BedrockServerResources.library();
                for (final String path : paths()) {
                    try {
                        final byte[] file = library.particleTexture(path);
                        if (file == null) continue;
                        final BufferedImage image = BedrockParticleTexture.read(file);
                        // Images larger than 256 pixels in either dimension are skipped.
                        if (image.getWidth() > 256 || image.getHeight() > 256) continue;
                        // The image is re-encoded as PNG so NativeImage.read can decode it on the
                        // client thread.
                        final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                        ImageIO.write(image, "png", encoded);
                        images.put(path, encoded.toByteArray());
                    } catch (final Exception error) {
                        // One failing path is logged and skipped while the other paths still load.
                        ViaFabricPlusBedrock.impl().logger().warn("Could not load native map icon " + path, error);
                    }
                }
            } catch (final Exception error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load native map icons", error);
            }
            return images;
        }).thenAccept(images -> Minecraft.getInstance().execute(() -> {
            if (generation != expected) return;
            for (final Map.Entry<String, byte[]> entry : images.entrySet()) {
                try {
                    final NativeImage pixels = NativeImage.read(entry.getValue());
                    // A random UUID segment makes every load's identifiers unique, so they never
                    // collide with textures that have been released.
                    final Identifier id = Identifier.fromNamespaceAndPath(
                        "viafabricplus-bedrock", "map_icons/" + UUID.randomUUID() + "/" + entry.getKey()
                    );
                    Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
                    TEXTURES.put(entry.getKey(), id);
                } catch (final Exception ignored) {
                }
            }
        }));
    }

    /**
     * The atlas comes first, followed by each structure texture, using the same paths that
     * region() returns.
     */
    private static List<String> paths() {
        final List<String> paths = new ArrayList<>();
        paths.add(ATLAS);
        for (final String structure : STRUCTURES) {
            paths.add("textures/map/" + structure);
        }
        return paths;
    }

    /**
     * The texture path plus UV bounds given as fractions from 0 to 1 of that texture.
     */
    record Region(String path, float u0, float v0, float u1, float v1) {
    }

    public record Icon(
        Identifier texture,
        float u0,
        float v0,
        float u1,
        float v1,
        int argb
    ) {
    }
}
