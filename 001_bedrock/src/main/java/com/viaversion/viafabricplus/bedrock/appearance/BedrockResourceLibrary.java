/*
 * Stacks resource-pack layers (vanilla layers, versioned vanilla overlays and, optionally, server
 * packs on top) and answers lookups for models, client entities, definitions, particles, textures,
 * sounds and translations by walking those layers. A vanilla library comes from a flat map of
 * "library/" paths via read; forVersion narrows it to the layers at or below a base game version
 * and caches a few such views. withServerPacks then wraps a library, adding server layers and
 * keeping the wrapped one as inherited so its indexed and cached results can be reused.
 * Construction eagerly indexes geometry models, sound events, translations and level sounds; the
 * other results are parsed on first use and memoised in per-instance or static caches. Later
 * layers override earlier ones for most lookups, and malformed input surfaces as IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.base.Ascii;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.json.GsonTrees;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.random.RandomGenerator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.SoundTranslations;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.EntityDefinitions;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

final class BedrockResourceLibrary {
    // Number of cached version views kept per vanilla library.
    private static final int MAX_VERSION_VIEWS = 4;
    /**
     * Narrows the vanilla library to the server's base game version, then stacks only the server
     * packs from the pack stack on top, bottom to top. With a null builtin the result holds only
     * server layers. The builtin must not already carry server layers, because forVersion rejects
     * such libraries.
     */
    static BedrockResourceLibrary serverActors(BedrockResourceLibrary builtin, ResourcePackStorage packs)
            throws IOException {
        return withServerPacks(
                builtin == null ? null : builtin.forVersion(packs.getBaseGameVersion()),
                NativeActorLibrary.resources(packs.getPackStackBottomToTop(), packs::isServerPack).stream()
                        .map(NativeActorLibrary.Layer::resources)
                        .toList()
        );
    }
    /**
     * Matches "vanilla_" plus two or three dot-separated numbers without leading zeros. For
     * example, vanilla_1.20 and vanilla_1.20.10 match, but vanilla_01.2 does not.
     */
    private static final Pattern VERSION_PACK =
            Pattern.compile("vanilla_(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:\\.(0|[1-9][0-9]*))?");
    /**
     * An optional namespace of up to 64 characters, then "geometry." and up to 128 characters, so
     * every key stored in models has a bounded length.
     */
    private static final Pattern MODEL_IDENTIFIER =
            Pattern.compile("(?:[a-z0-9_.-]{1,64}:)?geometry\\.[a-zA-Z0-9_.'-]{1,128}");

    /**
     * CURRENT for a library built by read, the target for a forVersion view, and copied from the
     * builtin for server libraries.
     */
    private final BaseGameVersion baseGameVersion;
    /**
     * The full vanilla library that owns the version cache. It refers to the instance itself for
     * libraries from read or empty, and to the full library for forVersion views and for server
     * libraries built over them.
     */
    private final BedrockResourceLibrary vanillaSource;
    /**
     * Access-ordered, so the first key in iteration order is the least recently used view, which
     * forVersion evicts.
     */
    private final Map<BaseGameVersion, BedrockResourceLibrary> versions = new LinkedHashMap<>(4, 0.75f, true);
    /**
     * Layers ordered bottom to top; a higher index takes priority in the override lookups.
     */
    private final List<Pack> packs;
    /**
     * The library passed to withServerPacks. Its packs form a prefix of packs, so the incremental
     * loops start at inherited.packs.size() and only process server layers.
     */
    private final BedrockResourceLibrary inherited;
    /**
     * Memoised results of definitions, one merged map per directory and field pair.
     */
    private final Map<DefinitionKey, Map<String, Definition>> definitions = new HashMap<>();
    /**
     * Resolved client entities, stored once and handed out only as deep copies.
     */
    private final Map<String, JsonObject> entities = new ConcurrentHashMap<>();
    /**
     * Parsed library files keyed by the identity of their byte arrays, so lookups never hash the
     * contents.
     */
    private final Map<byte[], JsonObject> documents = new IdentityHashMap<>();
    private List<ResourcePack> resourcePacks;
    private List<NativeActorLibrary.Layer> actorLayers;
    /**
     * Model identifier to sources. A list with more than one entry holds distinct definitions from
     * the same pack, which model reports as ambiguous.
     */
    private final Map<String, List<ModelSource>> models;
    private final Map<String, JsonObject> parsedModels = new ConcurrentHashMap<>();
    private final Map<String, BedrockSoundEvent> sounds;
    private final SoundTranslations translations;
    private final Map<String, BedrockLevelSounds.Configured> levelSounds;
    private BedrockActorMaterialDefinitions materials;

    private BedrockResourceLibrary(List<Pack> packs) throws IOException {
        this(packs, null);
    }

    /**
     * With a builtin, the new library inherits its base game version and vanillaSource. Without
     * one, it gets CURRENT and becomes its own vanillaSource.
     */
    private BedrockResourceLibrary(List<Pack> packs, BedrockResourceLibrary builtin) throws IOException {
        this(packs, builtin, builtin == null ? BaseGameVersion.CURRENT : builtin.baseGameVersion,
                builtin == null ? null : builtin.vanillaSource);
    }

    private BedrockResourceLibrary(
            List<Pack> packs, BedrockResourceLibrary builtin, BaseGameVersion baseGameVersion,
            BedrockResourceLibrary vanillaSource
    ) throws IOException {
        this.baseGameVersion = baseGameVersion;
        this.vanillaSource = vanillaSource == null ? this : vanillaSource;
        this.packs = List.copyOf(packs);
        this.inherited = builtin;
        // Starts from the builtin's already indexed models, so only packs above the builtin's
        // layers are scanned.
        var models = new LinkedHashMap<String, List<ModelSource>>();
        if (builtin != null) models.putAll(builtin.models);
        for (int index = builtin == null ? 0 : builtin.packs.size(); index < packs.size(); index++) {
            var pack = packs.get(index);
            // Per-pack candidates: duplicate identifiers within one pack accumulate as separate
            // sources, while a higher pack replaces a whole identifier entry through the rule
            // below.
            var candidates = new LinkedHashMap<String, List<ModelSource>>();
            for (var file : pack.files.entrySet()) {
                // Only JSON files under models/ are indexed. A parse failure aborts construction
                // with IOException.
                if (!file.getKey().startsWith("models/") || !file.getKey().endsWith(".json")) continue;
                var document = json(file.getValue());
                // Handles two layouts: a "minecraft:geometry" array whose entries carry
                // description.identifier, or top-level keys beginning with "geometry.".
                if (document.has("minecraft:geometry")) {
                    var geometry = document.getAsJsonArray("minecraft:geometry");
                    for (int element = 0; element < geometry.size(); element++) {
                        var identifier = geometry.get(element).getAsJsonObject()
                                .getAsJsonObject("description").get("identifier").getAsString();
                        var source = new ModelSource(file.getValue(), null, element);
                        addModel(candidates, identifier, source, source.select(document));
                    }
                } else {
                    for (var entry : document.entrySet()) {
                        if (!entry.getKey().startsWith("geometry.")) continue;
                        var source = new ModelSource(file.getValue(), entry.getKey(), -1);
                        // A legacy key can carry a parent after a colon. Splitting at the first
                        // colon keeps the model's own name, so "geometry.a:geometry.b" is indexed
                        // as "geometry.a".
                        addModel(candidates, entry.getKey().split(":", -1)[0], source, source.select(document));
                    }
                }
            }
            // The new sources replace the lower ones unless every lower source is a standalone key
            // and every new source comes from a geometry array. In that case, for example, a lower
            // standalone definition of geometry.a survives a higher pack's array entry for
            // geometry.a.
            candidates.forEach((identifier, sources) -> {
                var lower = models.get(identifier);
                // Models from geometry arrays never replace lower models that are all standalone.
                if (lower == null || lower.stream().anyMatch(ModelSource::geometryArray)
                        || !sources.stream().allMatch(ModelSource::geometryArray))
                    models.put(identifier, sources);
            });
        }
        // Freezes each source list, then the map, so the index can be shared with libraries built
        // on top of this one.
        models.replaceAll((unused, sources) -> List.copyOf(sources));
        this.models = Map.copyOf(models);
        // readSounds reads this.packs, so it must run after that field is assigned.
        sounds = readSounds();
        // Only the layers added by this instance become translation overlays; a builtin's
        // translations are extended rather than rebuilt.
        var overlays = packs.subList(builtin == null ? 0 : builtin.packs.size(), packs.size())
                .stream().map(Pack::files).toList();
        translations = builtin == null ? new SoundTranslations(overlays)
                : builtin.translations.withOverrides(overlays);
        // Level sounds are merged over every layer, inherited ones included, and a later pack wins
        // per key. The 4096 cap is checked after each pack.
        Map<String, BedrockLevelSounds.Configured> levelSounds = new LinkedHashMap<>();
        for (var pack : this.packs) {
            var file = pack.files.get("sounds.json");
            if (file != null) levelSounds.putAll(BedrockLevelSounds.read(json(file)));
            if (levelSounds.size() > 4096)
                throw new IOException("Too many configured level sounds");
        }
        this.levelSounds = Map.copyOf(levelSounds);
    }

    /**
     * Groups entries by the first path segment after "library/", which must be a valid pack name;
     * any other path is ignored. The rest of the path becomes the file key within that pack.
     */
    static BedrockResourceLibrary read(Map<String, byte[]> files) throws IOException {
        try {
            var grouped = new LinkedHashMap<String, Map<String, byte[]>>();
            for (var entry : files.entrySet()) {
                if (!entry.getKey().startsWith("library/")) continue;
                BedrockBuiltinAssets.validPath(entry.getKey());
                var path = entry.getKey().substring("library/".length());
                var separator = path.indexOf('/');
                if (separator < 0 || !packName(path.substring(0, separator)))
                    throw new IOException("Invalid vanilla resource pack");
                grouped.computeIfAbsent(path.substring(0, separator), unused -> new LinkedHashMap<>())
                        .put(path.substring(separator + 1), entry.getValue());
            }
            var packs = new ArrayList<Pack>();
            // Orders layers as vanilla, vanilla_base, then versioned overlays ascending. Names the
            // comparator treats as equal, such as vanilla_1.20 and vanilla_1.20.0, are rejected
            // because their relative order would be undefined.
            for (var name : grouped.keySet().stream().sorted(PACK_ORDER).toList()) {
                if (!packs.isEmpty() && PACK_ORDER.compare(packs.getLast().name, name) == 0)
                    throw new IOException("Ambiguous vanilla overlay version");
                packs.add(new Pack(name, Collections.unmodifiableMap(grouped.get(name))));
            }
            return new BedrockResourceLibrary(packs);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid vanilla resource library", exception);
        }
    }

    BaseGameVersion baseGameVersion() {
        return baseGameVersion;
    }

    /**
     * A library with no layers at a chosen base game version; it is its own vanillaSource.
     */
    static BedrockResourceLibrary empty(BaseGameVersion baseGameVersion) throws IOException {
        return new BedrockResourceLibrary(List.of(), null, baseGameVersion, null);
    }

    /**
     * Views are always cut from the full library's pack list, so a call on a view is forwarded to
     * vanillaSource. A view keeps each layer whose vanillaLayer version is at or below the target.
     * When four views are cached, the least recently read one is evicted before the new one is
     * added; a cache hit refreshes the view's position.
     */
    synchronized BedrockResourceLibrary forVersion(BaseGameVersion target) throws IOException {
        if (inherited != null) throw new IllegalStateException("Select vanilla resources before server overrides");
        if (vanillaSource != this) return vanillaSource.forVersion(target);
        if (baseGameVersion.equals(target)) return this;
        var cached = versions.get(target);
        if (cached != null) return cached;
        var selected = new BedrockResourceLibrary(packs.stream()
                .filter(pack -> BaseGameVersion.vanillaLayer(pack.name).compareTo(target) <= 0)
                .toList(), null, target, this);
        if (versions.size() == MAX_VERSION_VIEWS) versions.remove(versions.keySet().iterator().next());
        versions.put(target, selected);
        return selected;
    }

    static BedrockResourceLibrary withServerPacks(
            BedrockResourceLibrary builtin, List<Map<String, byte[]>> contents
    ) throws IOException {
        var overlays = new ArrayList<Pack>();
        if (builtin != null) overlays.addAll(builtin.packs);
        // Server layers are named by their index ("0", "1", ...). These names never pass packName,
        // so resourcePacks and materials treat them as non-vanilla.
        for (int index = 0; index < contents.size(); index++) overlays.add(new Pack(Integer.toString(index), contents.get(index)));
        return new BedrockResourceLibrary(overlays, builtin);
    }

    static boolean packName(String name) {
        // Accepts the vanilla layer names and versioned vanilla overlays.
        if (name.equals("vanilla") || name.equals("vanilla_base")) return true;
        // The regex admits arbitrarily long digit runs. parseInt rejects values beyond int range,
        // so for example vanilla_99999999999.0 returns false instead of failing later in
        // PACK_ORDER.
        var matcher = VERSION_PACK.matcher(name);
        if (!matcher.matches()) return false;
        try {
            for (int i = 1; i <= 3; i++) if (matcher.group(i) != null) Integer.parseInt(matcher.group(i));
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Ranks first: vanilla, then vanilla_base, then versioned names, which compare by major, minor
     * and patch numerically, with a missing patch counted as 0. For example, vanilla_1.20.10 sorts
     * before vanilla_1.21 because 20 < 21.
     */
    private static final Comparator<String> PACK_ORDER = (left, right) -> {
        int leftRank = rank(left);
        int rightRank = rank(right);
        if (leftRank != rightRank) return Integer.compare(leftRank, rightRank);
        if (leftRank < 2) return 0;
        String[] leftParts = left.substring("vanilla_".length()).split("\\.");
        String[] rightParts = right.substring("vanilla_".length()).split("\\.");
        for (int i = 0; i < 3; i++) {
            int leftValue = i < leftParts.length ? Integer.parseInt(leftParts[i]) : 0;
            int rightValue = i < rightParts.length ? Integer.parseInt(rightParts[i]) : 0;
            int value = Integer.compare(leftValue, rightValue);
            if (value != 0) return value;
        }
        return 0;
    };
    /**
     * How many model files the static parse cache keeps before evicting the oldest inserted one.
     */
    private static final int PARSED_MODEL_FILES = 4;

    private static int rank(String name) {
        return name.equals("vanilla") ? 0 : name.equals("vanilla_base") ? 1 : 2;
    }

    List<String> packNames() {
        return packs.stream().map(Pack::name).toList();
    }

    /// Builds the resource packs once, bottom to top, with only the client-side files and a generated manifest.
    synchronized List<ResourcePack> resourcePacks() {
        // The result is memoised, and the lock keeps concurrent first calls from building it
        // twice.
        if (resourcePacks != null) return resourcePacks;
        List<ResourcePack> prepared = new ArrayList<>();
        for (Pack layer : packs) {
            InMemoryContent content = new InMemoryContent();
            for (var entry : layer.files.entrySet()) {
                String path = entry.getKey();
                // A texture JSON is kept only when a sibling image with the same stem exists in
                // the same layer. For "textures/a.json", removing four characters leaves
                // "textures/a.", and appending "png" checks "textures/a.png".
                boolean actor = path.equals("textures/item_texture.json")
                        || path.equals("textures/terrain_texture.json")
                        || path.startsWith("materials/") && path.endsWith(".material")
                        || path.endsWith(".json") && List.of(
                        "attachables/", "models/", "animations/",
                        "animation_controllers/", "render_controllers/"
                ).stream().anyMatch(path::startsWith)
                        || path.startsWith("ui/") && path.endsWith(".json")
                        || path.startsWith("font/") && (path.endsWith(".ttf") || path.endsWith(".png")
                        || path.endsWith(".json"))
                        || path.startsWith("textures/") && (path.endsWith(".png") || path.endsWith(".jpg")
                        || path.endsWith(".tga") || path.endsWith(".json") && Stream.of("png", "jpg", "tga")
                        .anyMatch(extension -> layer.files.containsKey(
                                path.substring(0, path.length() - 4) + extension)));
                if (actor) content.put(path, entry.getValue());
            }
            // Layers with no client-side files produce no pack, so the result can hold fewer
            // entries than packs.
            if (content.size() == 0) continue;
            var manifest = new JsonObject();
            var header = new JsonObject();
            manifest.addProperty("format_version", 2);
            header.addProperty("name", "Licensed Bedrock resources: " + layer.name);
            // Derived from the pack name so it stays stable across rebuilds.
            header.addProperty("uuid", UUID.nameUUIDFromBytes((
                    "viafabricplus-bedrock/builtin-images/" + layer.name
            ).getBytes(StandardCharsets.UTF_8)).toString());
            var version = new JsonArray();
            version.add(1); version.add(0); version.add(0);
            header.add("version", version);
            // Only vanilla-named layers declare a minimum engine version, taken from the version
            // in their name.
            if (packName(layer.name)) {
                var min = BaseGameVersion.vanillaLayer(layer.name);
                var minimum = new JsonArray();
                minimum.add(min.major()); minimum.add(min.minor()); minimum.add(min.patch());
                header.add("min_engine_version", minimum);
            }
            manifest.add("header", header);
            content.putString("manifest.json", manifest.toString());
            prepared.add(new ResourcePack(content));
        }
        resourcePacks = List.copyOf(prepared);
        return resourcePacks;
    }

    synchronized List<NativeActorLibrary.Layer> actorLayers() throws IOException {
        if (actorLayers == null) {
            // Built from the generated packs, with the predicate false for every source; the
            // result is memoised under the lock.
            actorLayers = NativeActorLibrary.resources(resourcePacks(), source -> false);
        }
        return actorLayers;
    }

    /**
     * Searches from the top layer down and returns the first hit, or null when no layer has the
     * path.
     */
    byte[] file(String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            byte[] content = packs.get(index).files.get(path);
            if (content != null) return content;
        }
        return null;
    }

    /**
     * In each layer, from the top down, gathers the exact path and the .png, .jpg and .tga
     * variants, and lets getShortnameImage pick among them. The first layer holding any candidate
     * decides: an unreadable or out-of-range image there throws instead of falling back to a lower
     * layer.
     */
    BufferedImage image(String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            var content = new InMemoryContent();
            var files = packs.get(index).files;
            if (files.containsKey(path)) {
                content.put(path, files.get(path));
            }
            for (String extension : List.of(".png", ".jpg", ".tga")) {
                byte[] texture = files.get(path + extension);
                if (texture != null) {
                    content.put(path + extension, texture);
                }
            }
            if (content.size() == 0) {
                continue;
            }

            var texture = content.getShortnameImage(path);
            if (texture == null) {
                throw new IOException("Invalid native actor texture " + path);
            }
            BufferedImage image = texture.getImage();
            // Dimensions must be between 1 and 4096 pixels on each side.
            if (image == null || image.getWidth() < 1 || image.getHeight() < 1
                    || image.getWidth() > 4096
                    || image.getHeight() > 4096) {
                throw new IOException("Invalid native actor texture dimensions " + path);
            }
            return image;
        }
        throw new IOException("Missing native actor texture " + path);
    }

    BedrockActorMaterialDefinitions materials() throws IOException {
        if (materials != null) return materials;
        // These documents use the Gson tree classes shaded inside ViaVersion, not com.google.gson,
        // because BedrockActorMaterialDefinitions consumes them.
        var documents = new ArrayList<com.viaversion.viaversion.libs.gson.JsonObject>();
        for (var pack : packs) {
            for (var entry : pack.files.entrySet()) {
                if (entry.getKey().startsWith("materials/") && entry.getKey().endsWith(".material")) {
                    var document = com.viaversion.viaversion.libs.gson.JsonParser
                            .parseString(new String(entry.getValue(), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    // Material files from vanilla-named layers are first converted by
                    // nativeDefinitions; server layers are passed through as they are. Order stays
                    // bottom to top.
                    documents.add(packName(pack.name)
                            ? BedrockActorMaterialDefinitions.nativeDefinitions(document)
                            : document);
                }
            }
        }
        materials = BedrockActorMaterialDefinitions.read(documents);
        return materials;
    }

    /**
     * Scans every layer bottom to top, so the highest layer that defines the identifier wins; null
     * means none does. The file count is cumulative across layers and capped at 4096. Inside one
     * layer, identical duplicates are allowed but differing ones throw.
     */
    JsonObject particle(String identifier) throws IOException {
        JsonObject selected = null;
        int count = 0;
        for (var pack : packs) {
            var candidates = new LinkedHashMap<String, JsonObject>();
            for (var entry : pack.files.entrySet()) {
                if (entry.getKey().startsWith("particles/") && entry.getKey().endsWith(".json")) {
                    if (++count > 4096)
                        throw new IOException("Too many particle definitions");
                    JsonObject document = BedrockParticleDefinition.read(entry.getValue());
                    String name = document.getAsJsonObject("particle_effect")
                            .getAsJsonObject("description").get("identifier").getAsString();
                    JsonObject previous = candidates.putIfAbsent(name, document);
                    if (previous != null && !previous.equals(document))
                        throw new IOException("Conflicting particle identifiers");
                }
            }
            if (candidates.containsKey(identifier)) selected = candidates.get(identifier);
        }
        return selected;
    }

    /**
     * A path with a .png or .tga extension must match exactly. Otherwise each layer, from the top
     * down, tries .png before .tga.
     */
    byte[] particleTexture(String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            var files = packs.get(index).files;
            if (path.endsWith(".png") || path.endsWith(".tga")) {
                if (files.containsKey(path)) return files.get(path);
            } else for (String extension : List.of(".png", ".tga"))
                if (files.containsKey(path + extension)) return files.get(path + extension);
        }
        return null;
    }

    byte[] sound(String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        // Only paths under sounds/ are served. A path with an explicit audio extension goes
        // through file; otherwise each layer, from the top down, tries .fsb, .ogg and .wav in that
        // order.
        if (!path.startsWith("sounds/")) throw new IOException("Invalid built-in sound path");
        if (path.endsWith(".fsb") || path.endsWith(".ogg") || path.endsWith(".wav")) return file(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            var files = packs.get(index).files;
            for (String extension : List.of(".fsb", ".ogg", ".wav")) {
                byte[] content = files.get(path + extension);
                if (content != null) return content;
            }
        }
        return null;
    }

    BedrockSoundEvent soundDefinition(String event) {
        return sounds.get(event);
    }

    String translate(String key, String locale) {
        return translations.translate(key, locale);
    }

    /**
     * Returns null when the event is unknown or its definition selects nothing. Otherwise it reads
     * the chosen sample's bytes and wraps them with the definition and the selection.
     */
    BedrockBuiltinAssets.Contents.ResolvedSound soundEvent(
            String event, IntUnaryOperator random, float volume, float pitch, boolean forceNonpositional
    ) throws IOException {
        var definition = sounds.get(event);
        if (definition == null) return null;
        var selection = definition.select(random, volume, pitch, forceNonpositional);
        if (selection == null) return null;
        return new BedrockBuiltinAssets.Contents.ResolvedSound(definition, selection,
                BedrockSoundFile.read(sound(selection.sample().name())));
    }

    /**
     * Returns null when the event has no level-sound name, the name is not configured, its sound
     * is empty, or the converted volume is not positive.
     */
    LevelSound levelSound(String event, RandomGenerator random) {
        String key = BedrockLevelSounds.name(event);
        if (key == null) return null;
        var configured = levelSounds.get(key);
        if (configured == null || configured.sound().isEmpty()) return null;
        // Pitch is sampled before volume. With a seeded generator, swapping these lines changes
        // which values each one receives.
        float pitch = configured.pitch().sample(random);
        float volume = BedrockLevelSounds.volume(configured.volume().sample(random));
        if (volume <= 0) return null;
        return new LevelSound(configured.sound(), volume, pitch);
    }

    record LevelSound(String name, float volume, float pitch) {}

    JsonObject model(String identifier) throws IOException {
        // Only one source per identifier is accepted. Several distinct definitions from the same
        // pack throw.
        var sources = models.get(identifier);
        if (sources == null) return null;
        if (sources.size() != 1) throw new IOException("The built-in model name is ambiguous");
        // Untouched identifiers keep the builtin's very list object, whose ModelSource components
        // compare the same byte arrays. Delegating then reuses the inherited parse cache instead
        // of parsing again.
        if (inherited != null && sources.equals(inherited.models.get(identifier)))
            return inherited.model(identifier);
        var cached = parsedModels.get(identifier);
        if (cached != null) return cached;
        var model = sources.getFirst().select(parsedDocument(sources.getFirst().bytes()));
        // putIfAbsent makes concurrent callers share whichever parse was stored first.
        var previous = parsedModels.putIfAbsent(identifier, model);
        return previous == null ? model : previous;
    }

    /**
     * A static cache shared by every library, keyed by byte-array identity. Soft references let
     * memory pressure drop parsed trees, and PARSED_ORDER records insertion order for eviction.
     */
    private static final Map<byte[], SoftReference<JsonObject>> PARSED_FILES = new IdentityHashMap<>();
    private static final ArrayDeque<byte[]> PARSED_ORDER = new ArrayDeque<>();

    private static JsonObject parsedDocument(byte[] bytes) throws IOException {
        synchronized (PARSED_FILES) {
            var cached = PARSED_FILES.get(bytes);
            JsonObject document = cached == null ? null : cached.get();
            if (document != null) return document;
            document = json(bytes);
            // A cleared reference leaves its key in PARSED_ORDER, so only the value is refreshed.
            // A new key beyond the cap of four evicts the oldest inserted key: the fifth distinct
            // array drops the first.
            if (cached == null) {
                if (PARSED_ORDER.size() == PARSED_MODEL_FILES) PARSED_FILES.remove(PARSED_ORDER.removeFirst());
                PARSED_ORDER.addLast(bytes);
            }
            PARSED_FILES.put(bytes, new SoftReference<>(document));
            return document;
        }
    }

    /**
     * bytes is the whole file. geometry names the legacy top-level key, and geometryIndex is the
     * array position, or -1 for the legacy layout.
     */
    private record ModelSource(byte[] bytes, String geometry, int geometryIndex) {
        boolean geometryArray() {
            return geometryIndex >= 0;
        }

        /**
         * Builds a document holding just this model: the format_version plus either a one-element
         * geometry array or the single key. Deep copies keep callers from mutating the cached
         * parse.
         */
        JsonObject select(JsonObject document) {
            var model = BedrockResourceLibrary.format(document);
            if (geometryIndex >= 0) {
                var selected = new JsonArray();
                selected.add(document.getAsJsonArray("minecraft:geometry").get(geometryIndex).deepCopy());
                model.add("minecraft:geometry", selected);
            } else model.add(geometry, document.get(geometry).deepCopy());
            return model;
        }
    }

    /**
     * Returns the shared cached parse only when content is byte-for-byte equal to a library file
     * at the same path, checking layers bottom first. Callers receive the cached object itself,
     * and any other content is parsed fresh on every call.
     */
    synchronized JsonObject document(String path, byte[] content) throws IOException {
        for (var pack : packs) {
            var builtin = pack.files.get(path);
            // Files identical to a library file share its cached parse.
            if (builtin == null || !Arrays.equals(builtin, content)) continue;
            var cached = documents.get(builtin);
            if (cached != null) return cached;
            var document = json(builtin);
            documents.put(builtin, document);
            return document;
        }
        return json(content);
    }

    /**
     * Merges inherited results first, then each new layer's definitions, with later layers
     * overriding by key. For "animations", keys are ASCII-lowercased and conflicting duplicates
     * are allowed: if one layer has "animation.A" and "animation.a" with different bodies, the
     * later one in iteration order wins. For any other field, a conflict inside one layer throws.
     */
    synchronized Map<String, Definition> definitions(String directory, String field) throws IOException {
        var key = new DefinitionKey(directory, field);
        var cached = definitions.get(key);
        if (cached != null) return cached;
        try {
            Map<String, Definition> selected = new LinkedHashMap<>();
            if (inherited != null) selected.putAll(inherited.definitions(directory, field));
            for (int index = inherited == null ? 0 : inherited.packs.size(); index < packs.size(); index++) {
                var pack = packs.get(index);
                var candidates = new LinkedHashMap<String, Definition>();
                for (var entry : pack.files.entrySet()) {
                    if (!entry.getKey().startsWith(directory + "/") || !entry.getKey().endsWith(".json")) continue;
                    var document = document(entry.getKey(), entry.getValue());
                    var identifiers = document.getAsJsonObject(field);
                    if (identifiers == null) continue;
                    // Files without format_version are recorded as "1.10.0".
                    var formatVersion = document.has("format_version")
                            ? document.get("format_version").getAsString() : "1.10.0";
                    for (var identifier : identifiers.entrySet()) {
                        var definition = new Definition(identifier.getValue().getAsJsonObject(), formatVersion);
                        var key2 = field.equals("animations")
                                ? Ascii.toLowerCase(identifier.getKey()) : identifier.getKey();
                        var previous = candidates.put(key2, definition);
                        if (previous != null && !previous.equals(definition)
                                && !field.equals("animations")) {
                            throw new IOException("Ambiguous resource identifier in " + pack.name);
                        }
                    }
                }
                selected.putAll(candidates);
            }
            var result = Map.copyOf(selected);
            definitions.put(key, result);
            return result;
        } catch (RuntimeException exception) {
            throw new IOException("Invalid actor animation resource", exception);
        }
    }

    /**
     * Uses min_engine_version from the highest layer whose manifest declares it, capped at the
     * hard-coded newest engine version. That newest version is also the result when no manifest
     * declares one.
     */
    private int[] entityEngineVersion() throws IOException {
        var latestKnown = engineVersion(new JsonPrimitive("1.26.60"));
        for (var pack : packs.reversed()) {
            var bytes = pack.files.get("manifest.json");
            if (bytes == null) continue;
            var header = json(bytes).getAsJsonObject("header");
            if (header == null || !header.has("min_engine_version")) continue;
            var parsed = engineVersion(header.get("min_engine_version"));
            // Capped at the newest known engine version.
            return Arrays.compare(parsed, latestKnown) <= 0 ? parsed : latestKnown;
        }
        return latestKnown;
    }

    /**
     * Accepts a dotted string or an array of up to three parts; missing trailing parts are 0, and
     * a null value yields 0.0.0. For example, "1.20" becomes {1, 20, 0}. Each part is limited to
     * nine digits, so parseInt cannot overflow.
     */
    private static int[] engineVersion(JsonElement value) throws IOException {
        if (value == null) return new int[3];
        var parts = value.isJsonArray()
                ? value.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toArray(String[]::new)
                : value.getAsString().split("\\.", -1);
        if (parts.length < 1 || parts.length > 3) throw new IOException("Invalid entity engine version");
        var selected = new int[3];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9]{1,9}")) throw new IOException("Invalid entity engine version");
            selected[i] = Integer.parseInt(parts[i]);
        }
        return selected;
    }

    /**
     * Every call returns a fresh deep copy, so callers may modify the result without touching the
     * cache.
     */
    JsonObject entity(String identifier) throws IOException {
        var cached = entities.get(identifier);
        if (cached != null) return cached.deepCopy();
        var resolved = resolveEntity(identifier);
        entities.put(identifier, resolved);
        return resolved.deepCopy();
    }

    private JsonObject resolveEntity(String identifier) throws IOException {
        try {
            // Within a pack the highest compatible min_engine_version wins; later packs merge their descriptions.
            JsonObject selected = null;
            var maximum = entityEngineVersion();
            // Inside each layer, the highest min_engine_version not above maximum wins. For
            // example, with maximum {1,20,0}, an entity declaring {1,21,0} is skipped.
            for (var pack : packs) {
                JsonObject candidate = null;
                int[] version = null;
                boolean ambiguous = false;
                for (var entry : pack.files.entrySet()) {
                    if (!entry.getKey().startsWith("entity/") || !entry.getKey().endsWith(".json")) continue;
                    var entity = json(entry.getValue()).getAsJsonObject("minecraft:client_entity");
                    if (entity == null || !identifier.equals(entity.getAsJsonObject("description").get("identifier").getAsString()))
                        continue;
                    var entityVersion = engineVersion(entity.getAsJsonObject("description").get("min_engine_version"));
                    if (Arrays.compare(entityVersion, maximum) > 0) continue;
                    // The first match compares as greater and is adopted. An equal version with
                    // different content marks the layer ambiguous, but a later, higher version
                    // clears that flag.
                    int comparison = version == null ? 1 : Arrays.compare(entityVersion, version);
                    if (comparison < 0) continue;
                    if (comparison == 0) ambiguous |= !candidate.equals(entity);
                    else {
                        candidate = entity;
                        version = entityVersion;
                        ambiguous = false;
                    }
                }
                if (ambiguous) throw new IOException("Ambiguous client entity version in " + pack.name);
                // The description is merged with the one from lower layers through ViaVersion's
                // tree types and converted back. Every other part of the entity object comes from
                // this layer's candidate.
                if (candidate != null) {
                    var previous = selected == null ? null : GsonTrees.toViaVersion(
                            selected.getAsJsonObject("description")).getAsJsonObject();
                    var current = GsonTrees.toViaVersion(candidate.getAsJsonObject("description")).getAsJsonObject();
                    var merged = EntityDefinitions.mergeDescriptions(previous, current);
                    selected = candidate.deepCopy();
                    selected.add("description", GsonTrees.toMinecraft(merged));
                }
            }
            // An identifier found in no layer is an error rather than a null result.
            if (selected == null) throw new IOException("The client entity resource is missing: " + identifier);
            return selected;
        } catch (RuntimeException exception) {
            throw new IOException("Invalid client entity resource", exception);
        }
    }

    Map<String, BedrockSoundEvent> soundDefinitions() {
        return sounds;
    }

    // Invalid sound events are logged and skipped.
    private Map<String, BedrockSoundEvent> readSounds() throws IOException {
        try {
            Map<String, JsonObject> raw = new LinkedHashMap<>();
            // Events are replaced whole by name in higher layers, with no field-level merging.
            // Both a wrapped "sound_definitions" object and a flat file are accepted.
            for (var pack : packs) {
                byte[] content = pack.files.get("sounds/sound_definitions.json");
                if (content == null) continue;
                var document = json(content);
                var events = document.has("sound_definitions")
                        ? document.getAsJsonObject("sound_definitions") : document;
                for (var entry : events.entrySet()) {
                    if (entry.getKey().equals("format_version")) continue;
                    // Non-object values become empty objects, leaving BedrockSoundEvent.read to
                    // decide whether they are valid.
                    raw.put(entry.getKey(), entry.getValue().isJsonObject()
                            ? entry.getValue().getAsJsonObject() : new JsonObject());
                }
                if (raw.size() > 4096)
                    throw new IOException("Too many sound definitions");
            }
            Map<String, BedrockSoundEvent> selected = new LinkedHashMap<>();
            for (var entry : raw.entrySet()) try {
                selected.put(entry.getKey(), BedrockSoundEvent.read(entry.getValue()));
            } catch (IOException exception) {
                Logger.getLogger(BedrockResourceLibrary.class.getName()).log(
                        Level.WARNING, "Skipping invalid Bedrock sound event " + entry.getKey(), exception);
            }
            return Map.copyOf(selected);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid sound definition catalog", exception);
        }
    }

    /**
     * Starts a model document that carries over only format_version.
     */
    private static JsonObject format(JsonObject source) {
        var model = new JsonObject();
        if (source.has("format_version")) {
            model.add("format_version", source.get("format_version").deepCopy());
        }
        return model;
    }

    private static void addModel(
            Map<String, List<ModelSource>> models, String identifier, ModelSource source, JsonObject selected
    ) throws IOException {
        // Identifiers are validated before they become keys.
        if (!MODEL_IDENTIFIER.matcher(identifier).matches()) {
            throw new IOException("Invalid built-in model identifier");
        }
        // Identical definitions of the same model are kept only once.
        var sources = models.computeIfAbsent(identifier, unused -> new ArrayList<>());
        for (var existing : sources) {
            // Comparing with an existing source reparses that source's file through the static
            // cache.
            if (existing.select(parsedDocument(existing.bytes())).equals(selected)) return;
        }
        sources.add(source);
    }

    private static JsonObject json(byte[] content) throws IOException {
        // A null array, for example from a missing sounds.json-style lookup, is reported as a
        // missing resource.
        if (content == null) throw new IOException("Missing vanilla resource");
        try {
            return com.google.gson.JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("Invalid vanilla resource", exception);
        }
    }

    private record Pack(String name, Map<String, byte[]> files) {}

    private record DefinitionKey(String directory, String field) {}

    /**
     * Record equality compares the JSON content and format version; definitions uses it to tell
     * harmless duplicates from conflicts.
     */
    record Definition(JsonObject value, String formatVersion) {}
}
