/*
 * Copies a resource pack served by ViaBedrock's local HTTP server into a cache directory under the
 * hash the client asked for. The public cache looks up the pack by URL and logs IO failures; the
 * package-private one checks the hash and writes the file.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.resourcepack.http.ConvertedResourcePackCache;
import net.draberia.viabedrock.api.resourcepack.http.ResourcePackHttpServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

public final class ServedResourcePacks {

    private static final Logger LOGGER = LogManager.getLogger("ViaFabricPlus Bedrock");

    private ServedResourcePacks() {
    }

    public static void cache(final Path targetDir, final URL url, final @Nullable String requestedHash) {
        final ResourcePackHttpServer server = ViaBedrock.getResourcePackServer();
        // Does nothing without a requested hash, a running server, or a pack served at that URL.
        if (requestedHash == null || server == null) return;
        final ConvertedResourcePackCache.Pack pack = server.getServedPack(url.toString());
        if (pack == null) return;
        try {
            cache(targetDir, requestedHash, pack);
        } catch (final IOException e) {
            LOGGER.warn("Could not cache the served resource pack {}", pack.id(), e);
        }
    }

    static void cache(
        final Path targetDir,
        final String requestedHash,
        final ConvertedResourcePackCache.Pack pack
    ) throws IOException {
        // The hash must match the pack's SHA-1, case ignored, otherwise nothing is written.
        if (!pack.sha1().equalsIgnoreCase(requestedHash)) return;
        final Path target = targetDir.resolve(requestedHash);
        // A file already there with the same size counts as cached.
        if (Files.isRegularFile(target) && Files.size(target) == pack.size()) return;

        Files.createDirectories(targetDir);
        // Writing to a temporary file in the same directory and then moving it means the target
        // never holds a partial pack.
        final Path temporary = Files.createTempFile(targetDir, "viabedrock", ".tmp");
        try {
            // In-memory bytes are used when present, otherwise the pack is copied from its file.
            if (pack.bytes() != null) {
                Files.write(temporary, pack.bytes());
            } else {
                Files.copy(pack.path(), temporary, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(temporary);
        }
    }
}
