/*
 * Builds the native resource payload pack. It exports the storage's base game version and its
 * bottom-to-top pack stack through `BedrockResourcePackPayloads.export`, with `isServerPack` as
 * the per-pack predicate. It then replaces the `pack` object in `pack.mcmeta` with a fixed
 * description and format 88. Any `IOException`, from the export or from the size check, is
 * rethrown as `UncheckedIOException`.
 */
package net.draberia.viabedrock.api.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class NativeResourcePayloadPack {

    public static final String CHANNEL = "viabedrock:native_resources";

    public static Content create(final ResourcePackStorage resourcePackStorage) {
        try {
            final Content content = BedrockResourcePackPayloads.export(resourcePackStorage.getBaseGameVersion().toString(), resourcePackStorage.getPackStackBottomToTop(), resourcePackStorage::isServerPack);
            final JsonObject packMcmeta = content.getJson("pack.mcmeta");
            final JsonObject pack = new JsonObject();
            pack.addProperty("description", "ViaBedrock native resources");
            pack.addProperty("min_format", 88);
            pack.addProperty("max_format", 88);
            // `add` replaces any `pack` member that the export already wrote.
            packMcmeta.add("pack", pack);
            // The client reads at most MAX_METADATA_BYTES of pack.mcmeta, the "pack" entry
            // included, so the limit is checked again on the final file.
            if (packMcmeta.toString().getBytes(StandardCharsets.UTF_8).length > BedrockResourcePackPayloads.MAX_METADATA_BYTES) {
                throw new IOException("Bedrock payload metadata exceeds limits");
            }
            // Written back only after the size check passes, so oversized metadata never reaches
            // the content.
            content.putJson("pack.mcmeta", packMcmeta);
            return content;
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private NativeResourcePayloadPack() {
    }

}
