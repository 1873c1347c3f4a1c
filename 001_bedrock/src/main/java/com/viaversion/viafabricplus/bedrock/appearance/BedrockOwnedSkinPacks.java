/*
 * Lists the account's skin packs from the /packs endpoint and loads one as a
 * BedrockClassicSkinPack. The Standard pack id is answered from the add-on's own assets. Any other
 * id is downloaded as a zip archive, unpacked into a path-to-bytes map under a 64 MiB limit, and
 * handed to BedrockClassicAssets.loadAccount.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * The classic skin packs the account owns, listed and downloaded from the account services. The
 * Standard pack ships with the add-on and is read from there.
 */
public final class BedrockOwnedSkinPacks {
    /**
     * Caps both the downloaded archive and the sum of its unpacked entries.
     */
    private static final int MAX_PACK_BYTES = 64 * 1024 * 1024;

    private BedrockOwnedSkinPacks() {
    }

    public static CompletableFuture<List<Item>> list(final BedrockAuthManager account) {
        return BedrockCharacterProfiles.request(account, "GET", "/packs", null).thenApply(body -> {
            final List<Item> items = new ArrayList<>();
            for (final JsonElement element : body.getAsJsonArray()) {
                final JsonObject pack = element.getAsJsonObject();
                // id and name must be present or the future fails; creator defaults to an empty
                // string.
                items.add(new Item(pack.get("id").getAsString(), pack.get("name").getAsString(),
                    pack.has("creator") ? pack.get("creator").getAsString() : ""));
            }
            return List.copyOf(items);
        });
    }

    public static CompletableFuture<BedrockClassicSkinPack> load(final BedrockAuthManager account, final Item item) {
        if (item.id().equals(BedrockClassicAssets.STANDARD_PACK)) return BedrockClassicAssets.loadStandard();
        return BedrockCharacterProfiles.send(account, "GET", "/packs/" + item.id(), null).thenCompose(bytes -> {
            try {
                return BedrockClassicAssets.loadAccount(item.name(), unzip(bytes));
            } catch (final IOException invalid) {
                throw new CompletionException(invalid);
            }
        });
    }

    private static Map<String, byte[]> unzip(final byte[] bytes) throws IOException {
        if (bytes.length > MAX_PACK_BYTES) throw new IOException("The skin pack is too large");
        final Map<String, byte[]> files = new HashMap<>();
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Reading at most one byte past the limit stops a single huge entry from being
                // read whole, while still letting the total check below catch it.
                final byte[] content = zip.readNBytes(MAX_PACK_BYTES + 1);
                total += content.length;
                if (total > MAX_PACK_BYTES) throw new IOException("The skin pack is too large");
                // Directory entries are skipped, and a repeated entry name keeps the content read
                // last.
                files.put(entry.getName(), content);
            }
        }
        return files;
    }

    public record Item(String id, String name, String creator) {
    }
}
