/*
 * Resolves the textures of UI image nodes and draws them through NativeUiImageRegions. Pack
 * textures must sit under viabedrock textures/; they are size-checked and kept in access-ordered
 * caches keyed by identifier and checked against the resource source. A url texture is fetched
 * through a shared cache and pool, decoded on a download thread, then registered as a dynamic
 * texture on the client's main executor. Until a download finishes the lookup yields null, and
 * revision, failed and missing let callers notice late images and errors. close stops pending
 * downloads from registering and releases the downloaded textures.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.UiTextureLimits;

public final class NativeUiImages implements AutoCloseable {
    /**
     * Cap on entries in both images and failedImages.
     */
    private static final int MAX_PACK_IMAGES = 256;
    private static final String MISSING_TEXTURE = JsonUiProgram.textureId("textures/misc/missing_texture.png");
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /**
     * Four daemon threads with a 256-slot queue; AbortPolicy rejects further submissions instead
     * of blocking.
     */
    private static final ExecutorService DOWNLOADS = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(256),
        Thread.ofPlatform().daemon().name("Bedrock UI images-", 0L).factory(),
        new ThreadPoolExecutor.AbortPolicy());
    /**
     * Redirects are not followed, and connecting gives up after ten seconds.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Shared by every instance and created on first use by remoteCache.
     */
    private static NativeUiImageCache remoteCache;
    /**
     * One entry per URL, created before its download starts so later lookups reuse it; capped at
     * 128 entries.
     */
    private final Map<String, Remote> remote = new HashMap<>();
    /**
     * Access-ordered, so pollFirstEntry evicts the least recently used image.
     */
    private final LinkedHashMap<Identifier, Image> images = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Maps a texture id to the resource source whose load failed.
     */
    private final LinkedHashMap<Identifier, Object> failedImages = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Texture string to resolved image; cleared when the UI reload count changes or when it
     * reaches 512 entries.
     */
    private final Map<String, Image> resolved = new HashMap<>();
    private int resolvedReloads = -1;
    /**
     * Volatile because download threads read it.
     */
    private volatile boolean closed;
    /**
     * Pixels reserved by remote images, both decoding and registered, limited to 16,777,216 in
     * total.
     */
    private final AtomicLong remotePixels = new AtomicLong();
    private boolean failed;
    private String missing;
    private long revision;

    /**
     * Synchronized so that concurrent first calls build one cache.
     */
    private static synchronized NativeUiImageCache remoteCache() {
        if (remoteCache == null) remoteCache = new NativeUiImageCache(
            Minecraft.getInstance().gameDirectory.toPath().resolve(".cache/viabedrock/form-images"), "1.26.60", HTTP, DOWNLOADS);
        return remoteCache;
    }

    /**
     * Fetches a URL into the shared cache without creating a texture.
     */
    public static CompletableFuture<?> preload(String url) {
        return remoteCache().load(url);
    }

    /**
     * url nodes go to remote and may yield null while pending. For path nodes, a missing resource
     * is replaced by the missing texture and recorded in failed and missing. If
     * allow_debug_missing_texture is false, null is returned instead; invalid ids and undecodable
     * files still throw IllegalArgumentException.
     */
    public Image image(NativeUiScene.Node node) {
        if (node.string("texture_file_system", "path").equals("url")) return remote(node.string("texture", ""));
        Image image = image(node.string("texture", ""), true);
        if (image == null && node.flag("allow_debug_missing_texture", true)) {
            failed = true;
            missing = node.string("texture", "");
            return image(MISSING_TEXTURE, true);
        }
        return image;
    }

    private Image remote(String url) {
        Remote existing = remote.get(url);
        if (existing != null) return existing.image;
        // A closed instance or the 128-URL cap marks the view as failed and yields nothing.
        if (closed || remote.size() >= 128) { failed = true; return null; }
        Remote entry = new Remote();
        remote.put(url, entry);
        // The first call always returns null; the image appears on a later call, once the
        // main-executor callback fills the entry.
        CompletableFuture<NativeImage> future = remoteCache().load(url).thenApplyAsync(data -> {
            if (closed) return null;
            long count = (long) data.width() * data.height();
            long previous;
            // Reserves the pixel count with compare-and-set, so parallel decodes cannot together
            // exceed the budget; an image that would exceed it fails its download.
            do {
                previous = remotePixels.get();
                if (previous + count > 16_777_216L)
                    throw new CompletionException(new IOException("Menu images exceed pixel limits"));
            } while (!remotePixels.compareAndSet(previous, previous + count));
            try {
                return NativeImage.read(data.bytes()); // Decode runs on the bounded download pool.
            } catch (IOException | RuntimeException error) {
                // Returns the reservation when decoding fails.
                remotePixels.addAndGet(-count);
                throw new CompletionException(error);
            }
        }, DOWNLOADS);
        // The callback runs on Minecraft's main executor, so the entry, failed and revision are
        // updated there.
        future.whenComplete((pixels, error) -> Minecraft.getInstance().execute(() -> {
            if (closed) {
                // If the instance was closed meanwhile, the pixels are freed and their reservation
                // released instead of being registered.
                if (pixels != null) { remotePixels.addAndGet(-((long) pixels.getWidth() * pixels.getHeight())); pixels.close(); }
                return;
            }
            if (error != null) { entry.failed = true; failed = true; ++revision; return; }
            // A random path gives each download its own texture id, and its Image keeps a null
            // source.
            Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "form/" + UUID.randomUUID());
            try {
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
                entry.image = new Image(id, pixels.getWidth(), pixels.getHeight(), null);
            } catch (RuntimeException failure) {
                // If registration fails, the reservation is undone and the pixels are freed before
                // the entry is marked failed.
                remotePixels.addAndGet(-((long) pixels.getWidth() * pixels.getHeight()));
                pixels.close();
                entry.failed = true;
                failed = true;
            }
            // Bumped after both success and failure, so a caller comparing revisions can redraw.
            ++revision;
        }));
        return null;
    }

    public long revision() {
        return revision;
    }

    public boolean failed() {
        return failed;
    }

    public String missing() {
        return missing;
    }

    @Override
    public void close() {
        // Set first so callbacks still in flight release their pixels instead of registering.
        closed = true;
        // Only finished remote entries hold a texture; each one is released and its pixels
        // returned to the budget.
        for (Remote entry : remote.values()) if (entry.image != null) {
            Minecraft.getInstance().getTextureManager().release(entry.image.id);
            remotePixels.addAndGet(-((long) entry.image.width * entry.image.height));
        }
        remote.clear();
        images.clear();
        failedImages.clear();
        resolved.clear();
    }

    private static final class Remote {
        Image image;
        boolean failed;
    }

    /**
     * Throws IllegalArgumentException when the texture is missing or invalid.
     */
    public Image image(String texture) {
        return image(texture, false);
    }

    /**
     * Null for a missing texture, and also for an invalid one, because that exception is
     * swallowed.
     */
    public Image optionalImage(String texture) {
        try { return image(texture, true); }
        catch (IllegalArgumentException invalid) { return null; }
    }

    private Image image(String texture, boolean allowMissing) {
        int reloads = BedrockUiContext.reloads();
        // A resource reload invalidates every cached resolution.
        if (reloads != resolvedReloads) {
            resolved.clear();
            resolvedReloads = reloads;
        }
        Image known = resolved.get(texture);
        // Reused only while the images cache still holds this exact instance, so an evicted or
        // replaced image is loaded again; the get also refreshes its recency.
        if (known != null && images.get(known.id) == known) return known;
        Image image = load(texture, allowMissing);
        if (image != null) {
            // Null results are never cached, so a missing texture is looked up again on every
            // call.
            if (resolved.size() >= 512) resolved.clear();
            resolved.put(texture, image);
        }
        return image;
    }

    /**
     * Accepts only viabedrock ids under textures/. Returns null for a missing resource when
     * allowMissing is set; otherwise throws IllegalArgumentException for missing, oversized or
     * undecodable textures.
     */
    private Image load(String texture, boolean allowMissing) {
        Identifier id = Identifier.tryParse(texture);
        if (id == null || !id.getNamespace().equals("viabedrock") || !id.getPath().startsWith("textures/")) {
            throw new IllegalArgumentException("Invalid native UI texture");
        }
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
        if (resource == null) {
            // Callers that allow missing textures fall back to the missing-texture image.
            if (allowMissing) return null;
            failed = true;
            throw new IllegalArgumentException("Missing native UI texture: " + id);
        }
        // A texture that failed from this same source fails again at once without rereading; after
        // a reload with a new source it is retried.
        if (failedImages.get(id) == resource.source()) {
            throw new IllegalArgumentException("Invalid native UI texture: " + id);
        }
        Image cached = images.get(id);
        // A cached image is reused only while its resource source is the same.
        if (cached != null && cached.source == resource.source()) return cached;
        try (InputStream input = resource.open()) {
            // Reading one byte past 16 MiB detects an oversized file without reading all of it.
            byte[] bytes = input.readNBytes(16 * 1024 * 1024 + 1);
            if (bytes.length > 16 * 1024 * 1024) throw new IOException("Native UI texture exceeds byte limits");
            Image image;
            // Input without the PNG signature is decoded as JPEG and registered as a texture under
            // the pack id.
            if (!isPng(bytes)) {
                BufferedImage decoded = NativeUiJpegTexture.decode(new ByteArrayInputStream(bytes));
                NativeUiJpegTexture textureResource = new NativeUiJpegTexture(id, decoded);
                try {
                    Minecraft.getInstance().getTextureManager().registerAndLoad(id, textureResource);
                } catch (RuntimeException | Error failure) {
                    textureResource.close();
                    throw failure;
                }
                image = new Image(id, decoded.getWidth(), decoded.getHeight(), resource.source());
            } else try (NativeImage pixels = NativeImage.read(new ByteArrayInputStream(bytes))) {
                if (!UiTextureLimits.supportsDimensions(pixels.getWidth(), pixels.getHeight()))
                    throw new IOException("Native UI texture exceeds size limits");
                image = new Image(id, pixels.getWidth(), pixels.getHeight(), resource.source());
            }
            images.put(id, image);
            // Once the cache passes 256 entries, the least recently used image is evicted.
            if (images.size() > MAX_PACK_IMAGES) images.pollFirstEntry();
            // A success clears any earlier failure mark.
            failedImages.remove(id);
            return image;
        } catch (IOException | RuntimeException error) {
            // The source identity lets reloads retry a failed texture.
            failedImages.put(id, resource.source());
            if (failedImages.size() > MAX_PACK_IMAGES) failedImages.pollFirstEntry();
            failed = true;
            throw new IllegalArgumentException("Invalid native UI texture: " + id, error);
        }
    }

    /**
     * Compares the first eight bytes with the PNG signature; shorter inputs count as non-PNG.
     */
    private static boolean isPng(byte[] bytes) {
        return bytes.length >= PNG_SIGNATURE.length
            && Arrays.equals(bytes, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length);
    }

    /**
     * Draws every region of the node at the viewport's pixel scale, or a placeholder while a
     * remote image is pending. Invalid pack textures propagate IllegalArgumentException from
     * image.
     */
    public void draw(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, int color, NativeUiAnimations animations) {
        NativeUiScene.Node node = box.node();
        Image image = image(node);
        // Nothing is drawn when there is no pending entry, the download failed or the instance is
        // closed. The placeholder keeps the color's alpha with a fixed dark grey.
        if (image == null) {
            Remote entry = remote.get(node.string("texture", ""));
            if (entry == null || entry.failed || closed) return;
            // Placeholder while the download is pending.
            graphics.fill(Math.round(box.bounds().x()), Math.round(box.bounds().y()),
                Math.round(box.bounds().x() + box.bounds().width()),
                Math.round(box.bounds().y() + box.bounds().height()),
                (color & 0xff000000) | 0x303030);
            return;
        }
        // Layout units are multiplied by the viewport scale, rounded to whole pixels, then scaled
        // back by 1/scale. At scale 2, x from 10.3 to 20.7 becomes 21 to 41 and lands at 10.5 to
        // 20.5.
        int pixels = NativeUiViewport.current().scale();
        boolean scaled = false;
        try {
        for (NativeUiImageRegions.Region region : NativeUiImageRegions.regions(node, box.bounds(), animations.source(node, image.width, image.height))) {
            int x0 = Math.round(Math.min(region.x0(), region.x1()) * pixels);
            int x1 = Math.round(Math.max(region.x0(), region.x1()) * pixels);
            int y0 = Math.round(Math.min(region.y0(), region.y1()) * pixels);
            int y1 = Math.round(Math.max(region.y0(), region.y1()) * pixels);
            if (x0 == x1 || y0 == y1) continue; // A sub-pixel layout component should produce no screen fragment.
            // The matrix is pushed only once a region will actually be drawn, and the finally
            // block pops it only in that case.
            if (!scaled) {
                graphics.pose().pushMatrix();
                graphics.pose().scale(1.0f / pixels, 1.0f / pixels);
                scaled = true;
            }
            // A region with x0 > x1 or y0 > y1 is drawn mirrored: the screen corners are sorted
            // above, so the texture ends are swapped instead.
            boolean reverseX = region.x0() > region.x1(), reverseY = region.y0() > region.y1();
            // UVs are normalized by the full image size.
            graphics.innerBlit(RenderPipelines.GUI_TEXTURED, image.id, x0, x1, y0, y1,
                (reverseX ? region.u1() : region.u0()) / image.width,
                (reverseX ? region.u0() : region.u1()) / image.width,
                (reverseY ? region.v1() : region.v0()) / image.height,
                (reverseY ? region.v0() : region.v1()) / image.height, color);
        }
        } finally {
            if (scaled) graphics.pose().popMatrix();
        }
    }

    /**
     * source holds the pack resource's source for pack textures and null for downloads; load
     * compares it by identity.
     */
    public record Image(Identifier id, int width, int height, Object source) {}
}
