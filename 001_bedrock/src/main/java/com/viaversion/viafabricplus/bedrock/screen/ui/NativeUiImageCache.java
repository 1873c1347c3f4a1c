/*
 * Loads remote form images on the given executor and caches them as PNG files on disk. load shares
 * one future per URL, and fetch first looks for a cached file named by a SHA-256 of version and
 * URL. Without one it downloads with a 30-second timeout, rejects bodies over the byte cap, turns
 * non-PNG data into PNG and stores the result. The size comes from the image header.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.awt.image.BufferedImage;

/**
 * Downloads form images once and keeps them on disk under a name made from the game version and
 * the URL. Loaded images come back as PNG bytes with their size.
 */
public final class NativeUiImageCache {
    /**
     * Byte cap on a downloaded body: 16 × 1024 × 1024 = 16,777,216 bytes.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private final Path directory;
    private final String version;
    private final HttpClient http;
    private final ExecutorService executor;
    /**
     * Futures by URL, guarded by the lock of the synchronized load. An entry is replaced only
     * after a failure, so a finished load is reused for the life of the cache.
     */
    private final Map<String, CompletableFuture<Data>> loading = new HashMap<>();

    public record Data(int width, int height, byte[] bytes) {
    }

    public NativeUiImageCache(final Path directory, final String version, final HttpClient http, final ExecutorService executor) {
        this.directory = directory;
        this.version = version;
        this.http = http;
        this.executor = executor;
    }

    /** One load per URL at a time; a failed load is tried again on the next call. */
    public synchronized CompletableFuture<Data> load(final String url) {
        final CompletableFuture<Data> existing = loading.get(url);
        // A still-running future is returned as well, so two calls for the same URL wait on one
        // download.
        if (existing != null && !existing.isCompletedExceptionally()) return existing;
        final CompletableFuture<Data> future = CompletableFuture.supplyAsync(() -> {
            try {
                return fetch(url);
            } catch (final IOException error) {
                throw new UncheckedIOException(error);
            } catch (final InterruptedException interrupted) {
                // The interrupt flag is restored before the failure is reported through the
                // future.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(interrupted);
            }
        }, executor);
        loading.put(url, future);
        return future;
    }

    private Data fetch(final String url) throws IOException, InterruptedException {
        final Path file = directory.resolve(key(url) + ".png");
        // A cached file is returned without any network request.
        if (Files.isRegularFile(file)) return data(Files.readAllBytes(file));
        final HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        final byte[] body;
        try (InputStream input = response.body()) {
            // The status is checked inside the try, so the body stream is closed even when a
            // non-200 answer stops the fetch.
            if (response.statusCode() != 200) throw new IOException("Image download failed with HTTP " + response.statusCode());
            // Reading one byte past the cap tells an oversize body apart from one exactly at the
            // cap: 16,777,217 bytes read means too big.
            body = input.readNBytes(MAX_BYTES + 1);
        }
        if (body.length > MAX_BYTES) throw new IOException("Image exceeds byte limits");
        final Data data = data(png(body));
        Files.createDirectories(directory);
        // The bytes are written under a temporary name first and moved to the cache name only
        // afterwards, so a failed write leaves nothing under the cache name.
        final Path temporary = Files.createTempFile(directory, "download", ".tmp");
        Files.write(temporary, data.bytes());
        Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return data;
    }

    /** Other formats (JPEG) are turned into PNG, which the game's image reader takes. */
    private static byte[] png(final byte[] bytes) throws IOException {
        // 0x89 followed by the letters PNG opens the PNG signature, and such data is kept byte for
        // byte.
        if (bytes.length >= 4 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') return bytes;
        final BufferedImage image = NativeUiJpegTexture.decode(new ByteArrayInputStream(bytes));
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    /** Reads only the header for the size. */
    private static Data data(final byte[] bytes) throws IOException {
        // ImageIO picks the first reader that recognises the stream, and no reader means an
        // unsupported format. The returned bytes are the input unchanged.
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Unknown image format");
            final ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                return new Data(reader.getWidth(0), reader.getHeight(0), bytes);
            } finally {
                reader.dispose();
            }
        }
    }

    private String key(final String url) {
        try {
            // Hashing the version together with the URL gives each game version its own files,
            // named by a 64-character hex digest. SHA-256 is required on every Java platform, so
            // the catch is not expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((version + '\n' + url).getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
