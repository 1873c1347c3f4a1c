/*
 * Loads a fixed set of Bedrock UI pictures for one screen and shows them as GUI textures. A
 * background task reads each picture from the server resource library and re-encodes it as PNG
 * bytes. The client thread then decodes those bytes into textures, registers them and records them
 * by name. Until then, draw reports false for each picture. close releases what was registered,
 * and it also stops a load that finishes afterwards from registering anything.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The Bedrock cartography table pictures (textures/ui/...) of the server's library for one
 * screen: loaded in the background when the screen opens, released when it closes.
 */
public final class BedrockCartographyImages implements AutoCloseable {
    /**
     * Each name is looked up under textures/ui/. A name the library lacks is skipped, and draw
     * then returns false for it.
     */
    private static final List<String> NAMES = List.of(
        "anvil-plus", "arrow", "cartography_table_copy", "cartography_table_zoom", "cartography_table_glass",
        "cartography_table_empty", "cartography_table_map"
    );

    /**
     * Keyed by picture name. It is written only inside the client-thread callback.
     */
    private final Map<String, Image> images = new HashMap<>();
    /**
     * Turns false once the callback runs, even when nothing could be loaded.
     */
    private boolean loading = true;
    private boolean closed;

    public BedrockCartographyImages() {
        // Reading and converting the files happens off the client thread. Only the finished PNG
        // bytes are passed on.
        CompletableFuture.supplyAsync(() -> {
            final Map<String, byte[]> loaded = new LinkedHashMap<>();
            try {
                final BedrockResourceLibrary library = BedrockServerResources.library();
                for (final String name : NAMES) {
                    final byte[] file = library.particleTexture("textures/ui/" + name);
                    if (file == null) continue;
                    final ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // The picture is re-encoded as PNG so that NativeImage.read on the client
                    // thread can decode it.
                    ImageIO.write(BedrockParticleTexture.read(file), "png", png);
                    loaded.put(name, png.toByteArray());
                }
            } catch (final Exception error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load cartography images", error);
            }
            return loaded;
        }).thenAccept(loaded -> Minecraft.getInstance().execute(() -> {
            loading = false;
            if (closed) return;
            loaded.forEach((name, png) -> {
                try {
                    final NativeImage pixels = NativeImage.read(png);
                    // The random UUID keeps the ids of two instances from clashing when both load
                    // the same name.
                    final Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "cartography/" + UUID.randomUUID() + "/" + name);
                    Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
                    images.put(name, new Image(id, pixels.getWidth(), pixels.getHeight()));
                } catch (final Exception ignored) {
                }
            });
        }));
    }

    /**
     * False when the picture is not loaded (yet).
     */
    public boolean draw(final GuiGraphicsExtractor graphics, final String name, final int x, final int y, final int width, final int height) {
        final Image image = images.get(name);
        if (image == null) return false;
        // The whole texture, from 0,0 to its full size, is stretched over width by height.
        graphics.blit(RenderPipelines.GUI_TEXTURED, image.id, x, y, 0F, 0F, width, height, image.width, image.height, image.width, image.height);
        return true;
    }

    public boolean loading() {
        return loading;
    }

    @Override
    public void close() {
        closed = true;
        images.values().forEach(image -> Minecraft.getInstance().getTextureManager().release(image.id));
        images.clear();
    }

    private record Image(Identifier id, int width, int height) {
    }
}
