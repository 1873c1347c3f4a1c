package com.viaversion.viafabricplus.bedrock.visual;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImageCache;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Images of the account and server lists drawn in screens: downloaded from a URL (kept on disk by
 * the menu image cache) or given as base64 PNG. Each is decoded off the client thread, registered
 * as a texture once and drawn stretched into its box; nothing is drawn until it is ready. The
 * least recently drawn images are released past the limit.
 */
public final class BedrockImageCache {
    private static final int MAX_IMAGES = 64;
    private static final ExecutorService DECODER = Executors.newFixedThreadPool(2, Thread.ofPlatform().daemon().name("Bedrock image cache").factory());
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>(16, 0.75F, true);
    private static NativeUiImageCache remote;

    private BedrockImageCache() {
    }

    public static void drawRemote(final GuiGraphicsExtractor graphics, final String url, final int x, final int y, final int width, final int height) {
        if (url == null || url.isBlank()) return;
        draw(graphics, "url:" + url, () -> remote().load(url).thenApplyAsync(data -> decode(data.bytes()), DECODER), x, y, width, height);
    }

    /**
     * key names the image (a new encoding under the same key replaces the old image).
     */
    public static void drawEncoded(final GuiGraphicsExtractor graphics, final String key, final String encoded, final int x, final int y, final int width, final int height) {
        if (encoded == null || encoded.isBlank()) return;
        draw(graphics, "encoded:" + key + ":" + encoded.hashCode(),
            () -> CompletableFuture.supplyAsync(() -> decode(Base64.getDecoder().decode(encoded)), DECODER), x, y, width, height);
    }

    private static void draw(
        final GuiGraphicsExtractor graphics,
        final String key,
        final java.util.function.Supplier<CompletableFuture<NativeImage>> loader,
        final int x, final int y, final int width, final int height
    ) {
        Entry entry = ENTRIES.get(key);
        if (entry == null) {
            final Entry created = entry = new Entry();
            ENTRIES.put(key, created);
            loader.get().whenComplete((pixels, error) -> Minecraft.getInstance().execute(() -> {
                if (pixels == null) return;
                // An entry released meanwhile frees the decoded pixels instead of registering them.
                if (ENTRIES.get(key) != created) {
                    pixels.close();
                    return;
                }
                created.texture = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "image_cache/" + UUID.randomUUID());
                created.width = pixels.getWidth();
                created.height = pixels.getHeight();
                Minecraft.getInstance().getTextureManager().register(created.texture, new DynamicTexture(created.texture::toString, pixels));
            }));
            while (ENTRIES.size() > MAX_IMAGES) release(ENTRIES.keySet().iterator().next());
        }
        if (entry.texture == null) return;
        graphics.blit(RenderPipelines.GUI_TEXTURED, entry.texture, x, y, 0F, 0F, width, height, entry.width, entry.height, entry.width, entry.height);
    }

    private static void release(final String key) {
        final Entry entry = ENTRIES.remove(key);
        if (entry != null && entry.texture != null) Minecraft.getInstance().getTextureManager().release(entry.texture);
    }

    private static NativeImage decode(final byte[] png) {
        try {
            return NativeImage.read(png);
        } catch (final java.io.IOException invalid) {
            throw new java.io.UncheckedIOException(invalid);
        }
    }

    private static synchronized NativeUiImageCache remote() {
        if (remote == null) remote = new NativeUiImageCache(
            Minecraft.getInstance().gameDirectory.toPath().resolve(".cache/viafabricplus-bedrock/images"), "1",
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build(), DECODER);
        return remote;
    }

    private static final class Entry {
        private Identifier texture;
        private int width;
        private int height;
    }
}
