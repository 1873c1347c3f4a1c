/*
 * Resolves, off the calling thread, the Bedrock resource library and actor layers for a client's
 * accepted pack stack, and caches one pending result per storage object. get starts resolve on the
 * common fork-join pool. resolve picks the built-in library for the stack's base game version and
 * gathers the server packs. merge then appends their layers after the built-in ones. The static
 * source and future are shared, so get and clear both synchronize on the class.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

final class BedrockActorDependencies {
    /**
     * Compared by reference, so a different storage object starts a new resolution even if its
     * contents are equal.
     */
    private static ResourcePackStorage source;
    private static CompletableFuture<Resolved> dependencies;

    private BedrockActorDependencies() {
    }

    /**
     * Repeated calls with the same storage return the same future, whether it is still running or
     * already complete.
     */
    static synchronized CompletableFuture<Resolved> get(final ResourcePackStorage accepted) {
        if (source != accepted) {
            clear();
            source = accepted;
            dependencies = CompletableFuture.supplyAsync(() -> {
                try {
                    return resolve(BedrockBuiltinAssets.load().library(), accepted);
                } catch (final IOException invalid) {
                    // Wrapped because the supplier cannot throw checked exceptions, so joiners
                    // receive the IOException as the cause.
                    throw new CompletionException(invalid);
                }
            });
        }
        return dependencies;
    }

    static Resolved resolve(final BedrockResourceLibrary builtin, final ResourcePackStorage accepted) throws IOException {
        final BedrockResourceLibrary selected = builtin.forVersion(accepted.getBaseGameVersion());
        final List<ResourcePack> builtinPacks = selected.resourcePacks();
        // Keeps only server packs that the selected built-in library does not already supply, in
        // bottom-to-top order.
        final List<ResourcePack> acceptedPacks = accepted.getPackStackBottomToTop().stream()
            .filter(pack -> !builtinPacks.contains(pack) && accepted.isServerPack(pack))
            .toList();
        return merge(selected, NativeActorLibrary.resources(acceptedPacks, accepted::isServerPack));
    }

    static Resolved merge(
        final BedrockResourceLibrary builtin,
        final List<NativeActorLibrary.Layer> accepted
    ) throws IOException {
        // Built-in layers come first, so the accepted pack layers follow them in stack order.
        final ArrayList<NativeActorLibrary.Layer> layers = new ArrayList<>(builtin.actorLayers());
        layers.addAll(accepted);
        final BedrockResourceLibrary library = BedrockResourceLibrary.withServerPacks(
            builtin,
            accepted.stream().map(NativeActorLibrary.Layer::resources).toList()
        );
        return new Resolved(library, List.copyOf(layers));
    }

    static synchronized void clear() {
        if (dependencies != null) {
            // Completes the previous future with a CancellationException for anyone still waiting
            // on it.
            dependencies.cancel(false);
        }
        source = null;
        dependencies = null;
    }

    record Resolved(BedrockResourceLibrary library, List<NativeActorLibrary.Layer> layers) {
    }
}
