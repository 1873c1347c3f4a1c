package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorResources;

import java.io.IOException;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The resource library of the current server: the built-in library for the server's version with
 * the server's packs on top, or the built-in library alone when the server sent none. It is kept
 * until the accepted packs change or clear runs.
 */
final class BedrockServerResources {
    private static ResourcePackStorage source;
    private static BedrockResourceLibrary library;

    private BedrockServerResources() {
    }

    static synchronized BedrockResourceLibrary library() throws IOException {
        final ResourcePackStorage packs = BedrockActorResources.get();
        if (library == null || packs != source) {
            final BedrockResourceLibrary builtin = BedrockBuiltinAssets.load().library();
            library = packs == null ? builtin : BedrockActorDependencies.resolve(builtin, packs).library();
            source = packs;
        }
        return library;
    }

    static synchronized void clear() {
        source = null;
        library = null;
    }
}
