/*
 * Builds actor definitions for one resource-pack storage at a time, each loaded in the background
 * and cached by entity identifier. get starts or reuses a future built from the storage's resolved
 * dependencies and returns null until that future finishes. loading reports whether one is still
 * pending. Passing a different storage cancels every pending future and empties both caches. merge
 * keeps from each layer only the files the actor can reference, collects its geometry into one
 * model, and appends a generated layer before handing all layers to
 * ResourcePackStorage.nativeActors.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorOcclusion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class BedrockEntityResources {
    /**
     * Storage the caches belong to, compared by identity; null until the first get and after
     * clear.
     */
    private static ResourcePackStorage source;
    /**
     * One future per entity identifier, only touched inside the class's synchronized static
     * methods.
     */
    private static final Map<String, CompletableFuture<Definition>> ACTORS = new HashMap<>();
    /**
     * Caches the client_entity identifier parsed from each file; keys are array objects, so two
     * arrays with equal bytes are parsed separately. Synchronized because merge runs on a
     * background thread outside the class lock.
     */
    private static final Map<byte[], String> ENTITY_IDENTIFIERS = Collections.synchronizedMap(new IdentityHashMap<>());

    private BedrockEntityResources() {
    }

    /**
     * Returns null for a null storage, while the future is pending, when it failed or was
     * cancelled, or when merge found no such entity.
     */
    public static synchronized Definition get(final ResourcePackStorage storage, final String identifier) {
        if (storage == null) return null;
        if (source != storage) {
            // cancel(false) does not interrupt a merge already running.
            ACTORS.values().forEach(pending -> pending.cancel(false));
            ACTORS.clear();
            ENTITY_IDENTIFIERS.clear();
            source = storage;
        }
        // Only the first call for an identifier starts work; later calls get the same future. The
        // IOException is wrapped because the lambda cannot throw checked exceptions, and the
        // wrapper fails the future.
        final var result = ACTORS.computeIfAbsent(identifier, $ -> BedrockActorDependencies.get(storage)
            .thenApplyAsync(dependencies -> {
                try {
                    return merge(dependencies, identifier);
                } catch (final IOException exception) {
                    throw new CompletionException(exception);
                }
            }));
        return result.isCompletedExceptionally() ? null : result.getNow(null);
    }

    /**
     * False for any storage other than the current one, even if that identifier is cached.
     */
    public static synchronized boolean loading(final ResourcePackStorage storage, final String identifier) {
        if (storage == null || source != storage) {
            return false;
        }
        final var result = ACTORS.get(identifier);
        return result != null && !result.isDone();
    }

    /**
     * Package-visible entry that resolves the library and layers through
     * BedrockActorDependencies.merge, then builds the same way.
     */
    static Definition merge(
        final BedrockResourceLibrary library,
        final List<NativeActorLibrary.Layer> layers,
        final String identifier
    ) throws IOException {
        return merge(BedrockActorDependencies.merge(library, layers), identifier);
    }

    private static Definition merge(
        final BedrockActorDependencies.Resolved dependencies,
        final String identifier
    ) throws IOException {
        final var library = dependencies.library();
        final var entity = library.entity(identifier);
        if (entity == null) return null;
        final var description = entity.getAsJsonObject("description");
        // Texture paths named by the entity, plus any hardcoded ones; a trident adds the item
        // glint so that file survives the filter below.
        final Set<String> textures = new HashSet<>();
        if (description.has("textures")) {
            description.getAsJsonObject("textures").entrySet()
                .forEach(texture -> textures.add(texture.getValue().getAsString()));
        }
        final var hardcoded = BedrockHardcodedActor.of(identifier);
        if (hardcoded != null) textures.addAll(hardcoded.textures());
        final var layers = dependencies.layers();
        final List<NativeActorLibrary.Layer> selected = new ArrayList<>();
        for (final var layer : layers) {
            // Keep only the files this actor can reference
            final Map<String, byte[]> files = new LinkedHashMap<>();
            for (final var file : layer.resources().entrySet()) {
                final var path = file.getKey();
                // An entity file is kept only if its own identifier equals the requested one;
                // files without client_entity map to "" and never match a real identifier.
                if (path.startsWith("entity/") && path.endsWith(".json")
                    && identifier.equals(ENTITY_IDENTIFIERS.computeIfAbsent(file.getValue(), BedrockEntityResources::entityIdentifier))) {
                    files.put(path, file.getValue());
                }
                // A texture matches only with a dot after it: "textures/entity/boat/oak" keeps
                // "textures/entity/boat/oak.png" but not "textures/entity/boat/oak_old.png".
                if (path.equals("manifest.json") || path.startsWith("materials/") || path.startsWith("animations/")
                    || path.startsWith("animation_controllers/") || path.startsWith("render_controllers/")
                    || textures.stream().anyMatch(texture -> path.startsWith(texture + "."))) {
                    files.put(path, file.getValue());
                }
            }
            // Every layer is kept, even with no files, so layer order and the server flag carry
            // through.
            selected.add(new NativeActorLibrary.Layer(layer.server(), files));
        }
        final var geometries = new JsonArray();
        if (description.has("geometry")) {
            for (final var geometry : description.getAsJsonObject("geometry").entrySet()) {
                final var identifierGeometry = geometry.getValue().getAsString();
                final var source = library.model(identifierGeometry);
                // A geometry name the library cannot resolve is skipped without error.
                if (source == null) continue;
                // Modern files add every geometry in their array; other formats are converted by
                // BedrockLegacyGeometry.read, which gets library::model for further lookups.
                if (source.has("minecraft:geometry")) {
                    source.getAsJsonArray("minecraft:geometry").forEach(geometries::add);
                } else {
                    geometries.add(BedrockLegacyGeometry.read(source, identifierGeometry, library::model));
                }
            }
        }
        final var model = new JsonObject();
        model.addProperty("format_version", "1.12.0");
        model.add("minecraft:geometry", geometries);
        final var native_ = new JsonObject();
        final var manifest = new JsonObject();
        native_.addProperty("format_version", "1.10.0");
        native_.add("minecraft:client_entity", entity);
        manifest.addProperty("format_version", 2);
        final var info = new JsonObject();
        info.addProperty("name", "Resolved native actor");
        // Name-based UUID, so the same identifier always yields the same manifest uuid.
        info.addProperty("uuid", UUID.nameUUIDFromBytes(identifier.getBytes(StandardCharsets.UTF_8)).toString());
        final var version = new JsonArray();
        version.add(1);
        version.add(0);
        version.add(0);
        info.add("version", version);
        manifest.add("header", info);
        // The generated layer is added last and marked as not from the server.
        selected.add(new NativeActorLibrary.Layer(false, Map.of(
            "manifest.json", bytes(manifest),
            "entity/resolved.json", bytes(native_),
            "models/entity/resolved.json", bytes(model))));
        return new Definition(ResourcePackStorage.nativeActors(selected, library.baseGameVersion()), library, identifier);
    }

    private static byte[] bytes(final JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Bundles the built storage with the library and identifier it came from.
     */
    public static final class Definition {
        private final ResourcePackStorage packs;
        private final BedrockResourceLibrary library;
        private final String identifier;
        private final boolean ignoresOcclusion;

        private Definition(final ResourcePackStorage packs, final BedrockResourceLibrary library, final String identifier) {
            this.packs = packs;
            this.library = library;
            this.identifier = identifier;
            // Computed once here; the built storage must contain the identifier, otherwise get
            // returns null and the constructor throws NullPointerException.
            ignoresOcclusion = BedrockActorOcclusion.ignoresOcclusion(
                packs.getEntities().get(identifier).entityData().getMaterials().values(),
                BedrockActorMaterialDefinitions.load(packs));
        }

        public ResourcePackStorage packs() {
            return packs;
        }

        public boolean ignoresOcclusion() {
            return ignoresOcclusion;
        }

        public BedrockActorAnimation animation() throws IOException {
            return animation(BedrockClassicOptions.EMPTY);
        }

        /**
         * Locks the shared library while reading it; the animation is re-read on every call, not
         * cached.
         */
        public BedrockActorAnimation animation(final BedrockClassicOptions options) throws IOException {
            synchronized (library) {
                return BedrockActorAnimation.read(library.entity(identifier).getAsJsonObject("description"), options.animations(), library);
            }
        }
    }

    /**
     * Malformed JSON throws here, which fails the merge and its future.
     */
    private static String entityIdentifier(final byte[] bytes) {
        final var nativeEntity = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
            .getAsJsonObject().getAsJsonObject("minecraft:client_entity");
        return nativeEntity == null ? "" : nativeEntity.getAsJsonObject("description").get("identifier").getAsString();
    }

    /**
     * Unlike a storage switch in get, this also clears the BedrockActorDependencies cache.
     */
    public static synchronized void clear() {
        source = null;
        ACTORS.values().forEach(result -> result.cancel(false));
        ACTORS.clear();
        ENTITY_IDENTIFIERS.clear();
        BedrockActorDependencies.clear();
    }
}
