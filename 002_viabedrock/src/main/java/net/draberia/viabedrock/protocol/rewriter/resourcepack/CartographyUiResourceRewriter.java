/*
 * Builds in-memory content holding PNG copies of the cartography table UI sprites found in the
 * session's Bedrock resource packs. submitTasks hands the submitter a single deferred task. When
 * that task runs, convert looks up each sprite name in the pack stack from top to bottom and
 * writes the first match under the viabedrock cartography texture folder.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class CartographyUiResourceRewriter implements ResourcePackRewriter.Rewriter {

    // UI sprites copied from the Bedrock packs for the cartography table screen.
    public static final List<String> IMAGES = List.of("cartography_table_empty", "cartography_table_copy", "cartography_table_map", "cartography_table_zoom", "cartography_table_glass", "anvil-plus", "arrow");

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        // The storage is read only when the supplier is invoked, not at submission.
        submitter.accept(() -> convert(storage));
    }

    // Resource-pack order: the first pack that has a sprite wins, and one that lacks it cannot shadow the next.
    public static Content convert(final ResourcePackStorage storage) {
        final Content output = new InMemoryContent();
        for (final String name : IMAGES) {
            for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
                // A null result means this pack has no such sprite, so the search moves on to the
                // next lower pack.
                final Content.LazyImage source = pack.content().getShortnameImage("textures/ui/" + name);
                if (source != null) {
                    final BufferedImage image = source.getImage();
                    // Unreadable or oversized sprites are skipped.
                    if (image != null && image.getWidth() <= 1024 && image.getHeight() <= 1024) {
                        output.putPngImage("assets/viabedrock/textures/cartography/" + name + ".png", image);
                    }
                    // The loop breaks even when the image was skipped, so a lower pack's copy
                    // never replaces a top pack's unreadable or oversized sprite.
                    break;
                }
            }
        }
        return output;
    }

}
