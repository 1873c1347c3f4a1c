package net.draberia.viabedrock.protocol.rewriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.NativeResourcePayloadPack;
import net.draberia.viabedrock.api.resourcepack.ResourcePackExecutor;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.http.ConvertedResourcePackCache;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CartographyUiResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomAttachableResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.VanillaBlockVisualResourceRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Converts the Bedrock packs of a session into the one Java resource pack the client loads: the
 * exported source packs with their index, the server UI textures and fonts, and the files of every
 * pack rewriter.
 */
public final class ResourcePackRewriter {

    private static final List<Rewriter> REWRITERS = List.of(
        new CartographyUiResourceRewriter(),
        new CustomAttachableResourceRewriter(),
        new CustomBlockResourceRewriter(),
        new VanillaBlockVisualResourceRewriter()
    );

    private static final ConvertedResourcePackCache CACHE = new ConvertedResourcePackCache();

    private ResourcePackRewriter() {
    }

    /**
     * The converted pack of the storage, from the cache when the same packs and custom blocks were
     * converted before.
     */
    public static ConvertedResourcePackCache.Pack convertedPack(final ResourcePackStorage storage) {
        final StringBuilder key = new StringBuilder(ConvertedResourcePackCache.fingerprint(storage.getPackStackBottomToTop()));
        synchronized (storage.getCustomBlockVisuals()) {
            storage.getCustomBlockVisuals().values().forEach(visual -> key.append('\0').append(visual));
        }
        return CACHE.get(key.toString(), () -> {
            try {
                return convert(storage).toZip();
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Runs the rewriters' tasks on worker threads and adds their files in the order the tasks
     * were submitted, so the same packs always give the same pack. A failing task fails the
     * conversion.
     */
    public static Content convert(final ResourcePackStorage storage) {
        final Content pack = NativeResourcePayloadPack.create(storage);
        final JsonUiProgram ui = storage.getJsonUiProgram();
        ui.textures().forEach((path, bytes) -> {
            if (path.endsWith(".json")) return;
            final String id = JsonUiProgram.textureId(path);
            final String file = "assets/viabedrock/" + id.substring(id.indexOf(':') + 1);
            if (path.endsWith(".tga")) {
                final BufferedImage image = new Content.LazyImage(bytes, "tga").getImage();
                if (image != null) pack.putPngImage(file, image);
            } else {
                pack.put(file, bytes);
            }
        });
        ui.fontResources().forEach(pack::put);
        ui.bitmapFontResources().forEach(pack::put);

        final List<Supplier<Content>> tasks = new ArrayList<>();
        for (final Rewriter rewriter : REWRITERS) {
            rewriter.submitTasks(storage, tasks::add);
        }
        final ResourcePackExecutor workers = new ResourcePackExecutor(Math.max(1, Runtime.getRuntime().availableProcessors() - 1), Integer.MAX_VALUE, "ViaBedrock Resource Pack Conversion");
        try {
            final List<CompletableFuture<Content>> results = tasks.stream().map(workers::submit).toList();
            for (final CompletableFuture<Content> result : results) {
                final Content content = result.join();
                for (final String path : content.getFilesDeep("", "")) {
                    pack.put(path, content.get(path));
                }
            }
        } finally {
            workers.stop();
        }
        return pack;
    }

    /**
     * One kind of conversion. It hands each piece of work to the submitter; a piece runs later,
     * possibly on another thread and beside the others, and gives the files it made.
     */
    public interface Rewriter {

        void submitTasks(ResourcePackStorage storage, Consumer<Supplier<Content>> submitter);

    }

}
