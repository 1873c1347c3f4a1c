/*
 * Builds an item icon lookup from a filtered copy of the native resource packs. get() starts one
 * asynchronous build per storage instance and returns null while the build is pending or after it
 * failed. Icon lookups, including misses, are cached per identifier on each built instance.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.definition.TextureDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.VanillaItemIcons;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/// Item icon textures resolved from the native resource packs.
public final class BedrockItemTextures {

    /**
     * This field and textures hold the current build, and they are accessed only inside the
     * synchronized get().
     */
    private static ResourcePackStorage source;
    private static CompletableFuture<BedrockItemTextures> textures;

    private final ResourcePackStorage packs;
    private final TextureDefinitions definitions;
    private final Map<String, Icon> icons = new ConcurrentHashMap<>();

    private BedrockItemTextures(final ResourcePackStorage packs) {
        this.packs = packs;
        this.definitions = new TextureDefinitions(packs);
    }

    public static synchronized BedrockItemTextures get(final ResourcePackStorage accepted) {
        // The storage is compared by identity, so a different storage instance starts a new build
        // and the previous future is dropped.
        if (source != accepted) {
            source = accepted;
            textures = BedrockActorDependencies.get(accepted).thenApply(resolved -> {
                try {
                    return of(resolved);
                } catch (final IOException invalid) {
                    // The checked exception is wrapped so the future completes exceptionally and
                    // get() returns null.
                    throw new CompletionException(invalid);
                }
            });
        }
        // getNow(null) returns null while the build is still running.
        return textures.isCompletedExceptionally() ? null : textures.getNow(null);
    }

    /**
     * Each layer is copied with only the manifest, materials, item texture definitions, item
     * textures and glint textures kept. LinkedHashMap preserves the original file order.
     */
    static BedrockItemTextures of(final BedrockActorDependencies.Resolved resolved) throws IOException {
        final List<NativeActorLibrary.Layer> layers = new ArrayList<>();
        for (final NativeActorLibrary.Layer layer : resolved.layers()) {
            final Map<String, byte[]> files = new LinkedHashMap<>();
            layer.resources().forEach((path, bytes) -> {
                if (
                    path.equals("manifest.json") || path.startsWith("materials/")
                        || path.equals("textures/item_texture.json")
                        || path.startsWith("textures/items/")
                        || path.startsWith("textures/misc/enchanted_item_glint")
                ) {
                    files.put(path, bytes);
                }
            });
            layers.add(new NativeActorLibrary.Layer(layer.server(), files));
        }
        return new BedrockItemTextures(ResourcePackStorage.nativeActors(layers, resolved.library().baseGameVersion()));
    }

    public ResourcePackStorage packs() {
        return packs;
    }

    /// Resolves a Bedrock item identifier through Vanilla's identifier aliases and resource-pack icon definitions.
    public Icon icon(final String identifier) {
        // ConcurrentHashMap cannot store null values, so a miss is cached as the MISSING sentinel
        // and translated back to null here.
        final Icon icon = icons.computeIfAbsent(identifier, this::resolve);
        return icon == Icon.MISSING ? null : icon;
    }

    public BufferedImage image(final String path) {
        // The topmost pack that defines the shortname wins.
        for (final ResourcePack pack : this.packs.getPackStackTopToBottom()) {
            final Content.LazyImage image = pack.content().getShortnameImage(path);
            if (image != null) {
                return image.getImage();
            }
        }
        return null;
    }

    private Icon resolve(final String identifier) {
        // Vanilla aliases are checked first. Otherwise the part after the colon is used, so
        // "minecraft:apple" becomes "apple".
        String key = VanillaItemIcons.icon(identifier);
        if (key == null) {
            key = identifier.substring(identifier.indexOf(':') + 1);
        }
        final List<TextureDefinitions.ItemTextureDefinition> entries = definitions.itemTextures().get(key);
        if (entries == null || entries.isEmpty()) {
            return Icon.MISSING;
        }
        // Only the first texture definition for the key is used.
        final String path = entries.getFirst().texturePath();
        final BufferedImage image = image(path);
        // A texture path with no image in any pack is also cached as missing.
        return image == null ? Icon.MISSING : new Icon(path, image);
    }

    public record Icon(String path, BufferedImage image) {

        private static final Icon MISSING = new Icon("", null);
    }
}
