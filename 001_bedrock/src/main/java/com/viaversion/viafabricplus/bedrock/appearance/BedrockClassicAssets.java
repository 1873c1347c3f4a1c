/*
 * Loads classic skin packs asynchronously, from a file path, from the Standard pack bundled with
 * core resources, or from an in-memory file map. All three go through one private load that hands
 * the reader a model source backed by the built-in asset library. After reading, each skin's actor
 * animations are parsed once, so bad animation data fails the load itself. Every failure completes
 * the returned future exceptionally, wrapped in CompletionException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import org.jetbrains.annotations.Nullable;

public final class BedrockClassicAssets {
    static final String STANDARD_PACK = "c18e65aa-7b21-4637-9b63-8ad63622ef01";

    private BedrockClassicAssets() {
    }

    public static CompletableFuture<BedrockClassicSkinPack> load(final Path path) {
        return load(source -> BedrockClassicSkinPack.read(path, source));
    }

    static CompletableFuture<BedrockClassicSkinPack> loadStandard() {
        return load(source -> {
            final Map<String, byte[]> files = new HashMap<>();
            try (final InputStream input = BedrockProtocol.class.getResourceAsStream("/assets/viabedrock/skin_packs/vanilla.mcpack")) {
                if (input == null) throw new IOException("The bundled Standard skin pack is missing");
                try (final ZipInputStream zip = new ZipInputStream(input)) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        // Directory entries are skipped, and a later entry with the same name
                        // replaces the earlier one.
                        if (!entry.isDirectory()) files.put(entry.getName(), zip.readAllBytes());
                    }
                }
            }
            return BedrockClassicSkinPack.readAccountPack("Standard", files, source);
        });
    }

    static CompletableFuture<BedrockClassicSkinPack> loadAccount(final String name, final Map<String, byte[]> files) {
        return load(source -> BedrockClassicSkinPack.readAccountPack(name, files, source));
    }

    /**
     * Runs on CompletableFuture's default async executor. The reader gets a fresh model source on
     * each call.
     */
    private static CompletableFuture<BedrockClassicSkinPack> load(final PackReader reader) {
        return CompletableFuture.supplyAsync(() -> {
            // The built-in library is loaded lazily on the first model lookup.
            final BedrockClassicModel.ModelSource source = new BedrockClassicModel.ModelSource() {
                // Cached per source instance. BedrockBuiltinAssets.load also caches statically, so
                // later sources reuse the same contents.
                private @Nullable BedrockBuiltinAssets.Contents library;

                @Override
                public JsonObject find(final String identifier) throws IOException {
                    if (library == null) library = BedrockBuiltinAssets.load();
                    return library.model(identifier);
                }
            };
            try {
                final BedrockClassicSkinPack pack = reader.read(source);
                for (final BedrockClassicSkinPack.Skin skin : pack.skins()) {
                    // Only skins with animations are parsed, and the result is discarded. The
                    // parse acts as a check that fails the whole pack if any animation cannot be
                    // read.
                    if (!skin.options().animations().isEmpty()) {
                        BedrockActorAnimation.read(BedrockBuiltinAssets.load().library(), skin.options());
                    }
                }

                return pack;
            } catch (final Exception e) {
                // Checked exceptions cannot escape a supplier, so they are wrapped here and the
                // future completes exceptionally.
                throw new CompletionException(e);
            }
        });
    }

    public static CompletableFuture<BedrockActorAnimation> animations(final BedrockClassicOptions options) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Loads the built-in library on demand if no earlier call has done so, then parses
                // the animations named in the given options.
                return BedrockActorAnimation.read(BedrockBuiltinAssets.load().library(), options);
            } catch (final Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    @FunctionalInterface
    private interface PackReader {
        BedrockClassicSkinPack read(BedrockClassicModel.ModelSource source) throws IOException;
    }
}
