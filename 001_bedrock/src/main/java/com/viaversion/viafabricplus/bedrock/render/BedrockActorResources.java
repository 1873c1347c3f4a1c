package com.viaversion.viafabricplus.bedrock.render;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The Bedrock packs of the accepted native resources, as one pack storage that stays the same
 * object until the accepted archive changes, so callers can key caches on it.
 */
public final class BedrockActorResources {
    private static NativeActorLibrary.Archive archive;
    private static ResourcePackStorage packs;

    private BedrockActorResources() {
    }

    /**
     * Null without accepted native resources or when they can't be read.
     */
    public static synchronized ResourcePackStorage get() {
        final Minecraft minecraft = Minecraft.getInstance();
        final NativeActorLibrary.Archive current;
        try {
            current = minecraft == null ? null : BedrockAcceptedResources.archive(minecraft.getResourceManager()).orElse(null);
        } catch (final IOException invalid) {
            return null;
        }
        if (current != archive) {
            archive = current;
            packs = current == null ? null : ResourcePackStorage.nativeActors(current.layers(), current.version());
        }
        return packs;
    }

    public static synchronized void clear() {
        archive = null;
        packs = null;
    }
}
