/*
 * Loads Bedrock actor animation graphs, made of keyframe animations and animation-controller state
 * machines, from the built-in assets layered under the server's resource packs, and keeps them in
 * static weak caches keyed by pack storage and by definition object. An instance is built from one
 * entity or attachable description: its constructor reads aliases, scripts and effect names, then
 * resolves every root reference recursively into parsed animations and controllers. A Playback
 * made from that instance is sampled once per frame with a time that normally rises. Each sample
 * runs the Molang scripts, walks the controller states, blends bone transforms into one pose, and
 * emits sound and particle cues. Server animation commands are merged into the same tree as extra
 * controller slots. A time earlier than the previous sample restarts the whole playback.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.base.Ascii;
import com.google.common.collect.MapMaker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.json.GsonTrees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeAnimationControllers;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.Value;

/**
 * An instance is not fully fixed after construction: the resolved animation and controller maps
 * keep growing while playing, because command states can name aliases or full names that no root
 * reached. Every Playback made from one instance shares those two maps.
 */
public final class BedrockActorAnimation {

    /**
     * Animation definitions are keyed by lowercased name and controllers by their exact name. The
     * effects library is what bone bounds, render controllers and sound and particle playback read
     * from.
     */
    private record ServerResources(
            Map<String, JsonObject> animations,
            Map<String, ControllerResource> controllers,
            BedrockResourceLibrary effects
    ) {
    }

    /**
     * Upper bound on states per controller; Controller.read rejects anything outside one to this
     * many.
     */
    private static final int MAX_CONTROLLER_STATES = 128;
    /**
     * Upper bound on references in one animations or animate list, checked by references() after
     * the whole list is collected.
     */
    private static final int MAX_ANIMATION_REFERENCES = 256;
    /**
     * Caps how many Active nodes one Playback may create over its lifetime; the count returns to
     * zero only when the playback restarts.
     */
    private static final int MAX_REFERENCED_ROOTS = 4096;
    /**
     * Caps the number of entries in the sound_effects and particle_effects objects of one
     * description.
     */
    private static final int MAX_EFFECT_ALIASES = 4096;
    /**
     * Entries can be dropped once a pack storage is no longer reachable elsewhere. Each access
     * holds the map's own monitor, because a WeakHashMap does not synchronise itself.
     */
    private static final Map<ResourcePackStorage, ServerResources> SERVER_RESOURCES = new WeakHashMap<>();
    /**
     * Attachable descriptions per pack storage, keyed by attachable identifier, using the same
     * weak caching and locking as SERVER_RESOURCES.
     */
    private static final Map<ResourcePackStorage, Map<String, JsonObject>> ATTACHABLE_DESCRIPTIONS = new WeakHashMap<>();

    /**
     * The build runs outside the lock, so two threads may build the same storage at once.
     * putIfAbsent keeps whichever result was stored first, and both callers return that one. Packs
     * are walked bottom to top, so a higher pack replaces a lower pack's definition of the same
     * name.
     */
    private static ServerResources serverResources(final ResourcePackStorage packs) throws IOException {
        synchronized (SERVER_RESOURCES) {
            final ServerResources cached = SERVER_RESOURCES.get(packs);
            if (cached != null) return cached;
        }
        // The built-in library is picked by the packs' base game version, so the inherited
        // definitions match the version the server declares.
        final BedrockResourceLibrary builtin = BedrockBuiltinAssets.load().library().forVersion(packs.getBaseGameVersion());
        final ServerResources inherited = resources(builtin);
        // Start from copies of the built-in definitions so that pack entries override by name and
        // do not replace the whole set.
        final Map<String, JsonObject> animations = new LinkedHashMap<>(inherited.animations());
        final Map<String, ControllerResource> controllers = new LinkedHashMap<>(inherited.controllers());
        for (final ResourcePack pack : packs.getPackStackBottomToTop()) {
            for (final String folder : List.of("animations/", "animation_controllers/")) {
                for (final String path : pack.content().getFilesDeep(folder, ".json")) {
                    // Pack file bytes are parsed through the built-in library's document reader,
                    // so that pack files and built-in files are read the same way.
                    final JsonObject document = builtin.document(path, pack.content().get(path));
                    final String field = folder.equals("animations/") ? "animations" : "animation_controllers";
                    final JsonObject definitions = document.getAsJsonObject(field);
                    if (definitions == null) continue;
                    // A file without format_version is treated as 1.10.0, which is below the
                    // 1.18.10 threshold, so its controllers enter their initial state immediately.
                    // The flag is computed per file but is kept only for controllers.
                    final boolean deferred = deferredEntry(document.has("format_version") ? document.get("format_version").getAsString() : "1.10.0");
                    for (final Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
                        if (field.equals("animations")) {
                            // Animation names are lowercased here and again on lookup in resolve.
                            // Controller names keep their case, so controller lookups must match
                            // it exactly.
                            animations.put(Ascii.toLowerCase(entry.getKey()), entry.getValue().getAsJsonObject());
                        } else {
                            controllers.put(entry.getKey(), new ControllerResource(entry.getValue().getAsJsonObject(), deferred));
                        }
                    }
                }
            }
        }
        // Immutable copies are stored, and the effects library combines the built-in assets with
        // the server's actor resources.
        final ServerResources resources = new ServerResources(
                Map.copyOf(animations),
                Map.copyOf(controllers),
                BedrockResourceLibrary.serverActors(builtin, packs)
        );
        final ServerResources shared;
        synchronized (SERVER_RESOURCES) {
            final ServerResources existing = SERVER_RESOURCES.putIfAbsent(packs, resources);
            shared = existing == null ? resources : existing;
        }
        return shared;
    }

    /**
     * Builds the same record directly from one library. Each controller's entry mode comes from
     * the format version recorded on its own definition.
     */
    private static ServerResources resources(final BedrockResourceLibrary library) throws IOException {
        final Map<String, JsonObject> animations = new LinkedHashMap<>();
        final Map<String, ControllerResource> controllers = new LinkedHashMap<>();
        library.definitions("animations", "animations").forEach((name, resource) -> animations.put(name, resource.value()));
        for (final Map.Entry<String, BedrockResourceLibrary.Definition> entry : library.definitions("animation_controllers", "animation_controllers").entrySet()) {
            final BedrockResourceLibrary.Definition resource = entry.getValue();
            controllers.put(entry.getKey(), new ControllerResource(resource.value(), deferredEntry(resource.formatVersion())));
        }
        return new ServerResources(Map.copyOf(animations), Map.copyOf(controllers), library);
    }

    /**
     * Shortcut to the plain entity path for the player, with no option overrides applied.
     */
    public static BedrockActorAnimation serverPlayer(final ResourcePackStorage packs) throws IOException {
        return serverEntity(packs, "minecraft:player");
    }

    /**
     * Like serverPlayer above, but the client's animation options override the description's
     * aliases. Returns null when the storage has no player description.
     */
    public static BedrockActorAnimation serverPlayer(
            final ResourcePackStorage packs,
            final BedrockClassicOptions options
    ) throws IOException {
        final ServerResources resources = serverResources(packs);
        // The description arrives as a ViaVersion-bundled Gson tree and is converted by GsonTrees
        // into the Gson tree this class reads.
        final com.viaversion.viaversion.libs.gson.JsonObject definition = packs.getEntities()
                .getDescription("minecraft:player");
        return definition == null ? null : new BedrockActorAnimation(
                GsonTrees.toMinecraft(definition).getAsJsonObject(),
                options.animations(),
                resources.animations(),
                resources.controllers(),
                resources.effects()
        );
    }

    /**
     * Returns null when no attachable file in the pack stack declares this identifier. The
     * description list is read once per storage and then cached.
     */
    public static BedrockActorAnimation serverAttachable(
            final ResourcePackStorage packs,
            final String identifier
    ) throws IOException {
        final JsonObject description = attachableDescriptions(packs).get(identifier);
        return description == null ? null : serverActor(packs, description);
    }

    public static BedrockActorAnimation serverEntity(
            final ResourcePackStorage packs,
            final String identifier
    ) throws IOException {
        // Returns null when the pack storage has no description for the identifier; otherwise the
        // tree is converted and built with no overrides.
        final com.viaversion.viaversion.libs.gson.JsonObject effective = packs.getEntities().getDescription(identifier);
        return effective == null ? null : serverActor(packs, GsonTrees.toMinecraft(effective).getAsJsonObject());
    }

    /**
     * Fills both per-storage caches ahead of time and discards the results, so later attachable
     * and entity lookups for these packs only read the caches.
     */
    static void prepareEquipment(final ResourcePackStorage packs) throws IOException {
        attachableDescriptions(packs);
        serverResources(packs);
    }

    /**
     * Same check, build and putIfAbsent pattern as serverResources. Any malformed file fails the
     * whole storage and nothing is cached, so the next call tries again.
     */
    private static Map<String, JsonObject> attachableDescriptions(final ResourcePackStorage packs) throws IOException {
        synchronized (ATTACHABLE_DESCRIPTIONS) {
            final Map<String, JsonObject> cached = ATTACHABLE_DESCRIPTIONS.get(packs);
            if (cached != null) return cached;
        }
        final Map<String, JsonObject> descriptions = new LinkedHashMap<>();
        try {
            for (final ResourcePack pack : packs.getPackStackBottomToTop()) {
                for (final String path : pack.content().getFilesDeep("attachables/", ".json")) {
                    // Attachable files are parsed with Gson directly; they do not go through the
                    // library's document reader.
                    final JsonObject document = JsonParser.parseString(pack.content().getString(path)).getAsJsonObject();
                    final JsonObject attachable = document.getAsJsonObject("minecraft:attachable");
                    // Files without a minecraft:attachable object are skipped. A missing
                    // description or identifier fails with a runtime exception, which the catch
                    // below turns into an IOException.
                    if (attachable == null) continue;
                    final JsonObject description = attachable.getAsJsonObject("description");
                    // An identifier declared again by a higher pack replaces the lower pack's
                    // description.
                    descriptions.put(description.get("identifier").getAsString(), description);
                }
            }
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid server attachable animation description", invalid);
        }
        final Map<String, JsonObject> resolved = Map.copyOf(descriptions);
        synchronized (ATTACHABLE_DESCRIPTIONS) {
            final Map<String, JsonObject> existing = ATTACHABLE_DESCRIPTIONS.putIfAbsent(packs, resolved);
            return existing == null ? resolved : existing;
        }
    }

    /**
     * Builds with no alias overrides. Runtime errors from unexpected JSON shapes, such as a
     * non-string alias or a non-array list, are rethrown as IOException so callers deal with one
     * failure type.
     */
    private static BedrockActorAnimation serverActor(
            final ResourcePackStorage packs,
            final JsonObject entity
    ) throws IOException {
        try {
            final ServerResources resources = serverResources(packs);
            return new BedrockActorAnimation(
                    entity,
                    Map.of(),
                    resources.animations(),
                    resources.controllers(),
                    resources.effects()
            );
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid server actor animation graph", invalid);
        }
    }

    /**
     * A compiled Molang script together with a copy of the context it must run under. Frames carry
     * these so that sample can run parent scripts after pre_animation.
     */
    public static final class ParentSetup {

        private final BedrockMolang.Program program;
        private final Map<String, Object> context;

        public ParentSetup(final List<String> expressions, final Map<String, Object> context) throws IOException {
            program = BedrockMolang.Program.script(expressions);
            this.context = Map.copyOf(context);
        }
    }

    /**
     * The per-sample input: query values, the variables given to Molang each sample, the Molang
     * context, and any parent setup scripts.
     */
    public record Frame(
            Map<String, Object> queries,
            Map<String, ?> variables,
            Map<String, Object> context,
            List<ParentSetup> parentSetup
    ) {

        public Frame(
                final Map<String, Object> queries,
                final Map<String, ?> variables,
                final Map<String, Object> context
        ) {
            this(queries, variables, context, List.of());
        }

        public Frame(final Map<String, Object> queries, final Map<String, ?> variables) {
            this(queries, variables, Map.of());
        }

        /**
         * Queries and context that BedrockQueryLayer reports as frozen are kept as they are;
         * everything else is copied. Map.copyOf and List.copyOf throw NullPointerException on null
         * keys or values.
         */
        public Frame {
            queries = BedrockQueryLayer.frozen(queries) ? queries : Map.copyOf(queries);
            variables = Map.copyOf(variables);
            context = BedrockQueryLayer.frozen(context) ? context : Map.copyOf(context);
            parentSetup = List.copyOf(parentSetup);
        }

        /**
         * Returns a new frame with the same maps and the given setup list, so a frame can be
         * reused with different parent scripts.
         */
        public Frame withParentSetup(final List<ParentSetup> setup) {
            return new Frame(queries, variables, context, setup);
        }
    }

    /**
     * Kept so that command states can resolve names lazily during playback, long after
     * construction.
     */
    private final Map<String, JsonObject> animationDefinitions;
    private final Map<String, ControllerResource> controllerDefinitions;
    /**
     * Maps the short names used in scripts and controller states to full animation or controller
     * names. Option overrides were already merged in.
     */
    private final Map<String, String> aliases;
    private final Map<String, String> soundAliases;
    private final Map<String, String> particleAliases;
    private final BedrockResourceLibrary resources;
    /**
     * Mutable. It is filled by resolve in the constructor and later by commandReference, and its
     * keys are names as written, not lowercased.
     */
    private final Map<String, BedrockBoneAnimation> animations;
    private final Map<String, BedrockActorAnimation.Controller> controllers;
    /**
     * Each initialize script runs once, when a playback creates its root nodes. The pre_animation
     * scripts below run on every sample that advances time.
     */
    private final List<BedrockMolang.Program> initialize;
    private final List<BedrockMolang.Program> preAnimation;
    /**
     * Animation-controller declarations come first, then scripts.animate entries. Sample applies
     * the roots in this order, so later roots compose over earlier ones.
     */
    private final List<BedrockActorAnimation.Reference> roots;
    private final BedrockActorVisibility visibility;
    private final BedrockActorScale scale;
    /**
     * Bone bounds from the entity's geometry, looked up with lowercased bone names by the
     * bone_aabb query.
     */
    private final Map<String, MutableObjectBinding> boneBounds;
    private final Map<String, BedrockControllerColor> controllerColors;

    /**
     * Picks the geometry named "default", or else the first entry. Returns an empty map when there
     * is no library, no geometry object, a non-string or empty name, a failed or absent model, or
     * an unexpected model layout.
     */
    private static Map<String, MutableObjectBinding> boneBounds(
            final JsonObject entity,
            final BedrockResourceLibrary resources
    ) {
        if (resources == null || !(entity.get("geometry") instanceof final JsonObject geometries) || geometries.isEmpty()) return Map.of();
        final JsonElement selected = geometries.has("default")
                ? geometries.get("default")
                : geometries.entrySet().iterator().next().getValue();
        if (!selected.isJsonPrimitive() || !selected.getAsJsonPrimitive().isString()) return Map.of();
        final String name = selected.getAsString();
        if (name.isEmpty()) return Map.of();
        final JsonObject model;
        try {
            model = resources.model(name);
        } catch (final IOException invalid) {
            return Map.of();
        }
        if (model == null) return Map.of();
        // Two model layouts are accepted: a minecraft:geometry array, of which only the first
        // element is read, or a top-level object keyed by the geometry name.
        if (model.get("minecraft:geometry") instanceof final JsonArray geometriesArray) {
            return geometriesArray.isEmpty() || !geometriesArray.get(0).isJsonObject()
                    ? Map.of()
                    : BedrockBoneBounds.read(geometriesArray.get(0).getAsJsonObject());
        }
        return model.get(name) instanceof final JsonObject geometry ? BedrockBoneBounds.read(geometry) : Map.of();
    }

    Map<String, BedrockControllerColor> controllerColors() {
        return controllerColors;
    }

    /**
     * Reads the player entity from a library with the options' alias overrides. Runtime JSON
     * errors are rethrown as IOException.
     */
    static BedrockActorAnimation read(
            final BedrockResourceLibrary library,
            final BedrockClassicOptions options
    ) throws IOException {
        try {
            return read(library.entity("minecraft:player").getAsJsonObject("description"), options.animations(), library);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid actor animation library", invalid);
        }
    }

    static BedrockActorAnimation read(
            final JsonObject entity,
            final Map<String, String> overrides,
            final BedrockResourceLibrary library
    ) throws IOException {
        // Definitions come from the same library that also serves models and render controllers.
        final ServerResources resources = resources(library);
        return new BedrockActorAnimation(entity, overrides, resources.animations(), resources.controllers(), library);
    }

    /**
     * Builds from raw animation and controller objects with no resource library, so bone bounds,
     * render-controller colours and cue playback are all absent. One format version applies to
     * every controller.
     */
    static BedrockActorAnimation read(
            final JsonObject entity,
            final Map<String, String> overrides,
            final JsonObject animations,
            final JsonObject controllers,
            final String controllerFormat
    ) throws IOException {
        final Map<String, JsonObject> animationDefinitions = new LinkedHashMap<>();
        final Map<String, ControllerResource> controllerDefinitions = new LinkedHashMap<>();
        final boolean deferred = deferredEntry(controllerFormat);
        animations.entrySet().forEach(entry -> {
            animationDefinitions.put(Ascii.toLowerCase(entry.getKey()), entry.getValue().getAsJsonObject());
        });
        controllers.entrySet().forEach(entry -> {
            controllerDefinitions.put(
                    entry.getKey(),
                    new ControllerResource(entry.getValue().getAsJsonObject(), deferred)
            );
        });
        return new BedrockActorAnimation(entity, overrides, animationDefinitions, controllerDefinitions, null);
    }

    private BedrockActorAnimation(
            final JsonObject entity,
            final Map<String, String> overrides,
            final Map<String, JsonObject> animationDefinitions,
            final Map<String, ControllerResource> controllerDefinitions,
            final BedrockResourceLibrary resources
    ) throws IOException {
        // A null library disables bone bounds, render controllers and sound and particle playback
        // for this instance.
        this.resources = resources;
        boneBounds = boneBounds(entity, resources);
        this.animationDefinitions = Map.copyOf(animationDefinitions);
        this.controllerDefinitions = Map.copyOf(controllerDefinitions);
        // Render controllers are read only when a library is present; otherwise visibility is read
        // with an empty map.
        final Map<String, JsonObject> renderControllers = new LinkedHashMap<>();
        if (resources != null) {
            resources.definitions("render_controllers", "render_controllers").forEach((renderName, renderDefinition) -> {
                renderControllers.put(renderName, renderDefinition.value());
            });
        }
        visibility = BedrockActorVisibility.read(entity, renderControllers);
        final Map<String, BedrockControllerColor> colors = new LinkedHashMap<>();
        // Only render controllers whose color field is an object get a colour entry; any other
        // form is ignored.
        renderControllers.forEach((renderName, renderDefinition) -> {
            final JsonElement colorElement = renderDefinition.get("color");
            if (colorElement instanceof final JsonObject color) {
                colors.put(renderName, BedrockControllerColor.read(color));
            }
        });
        controllerColors = Map.copyOf(colors);
        final Map<String, String> soundAliases = new LinkedHashMap<>();
        final JsonObject sounds = entity.getAsJsonObject("sound_effects");
        // Each value must be a JSON string. A key or value longer than 512 characters, or more
        // than MAX_EFFECT_ALIASES entries, rejects the whole description.
        if (sounds != null) {
            if (sounds.size() > MAX_EFFECT_ALIASES) {
                throw new IOException("Too many actor sound aliases");
            }
            for (final Map.Entry<String, JsonElement> entry : sounds.entrySet()) {
                final String name = entry.getValue().getAsString();
                if (entry.getKey().length() > 512 || name.length() > 512) {
                    throw new IOException("Invalid actor sound alias");
                }
                soundAliases.put(entry.getKey(), name);
            }
        }
        this.soundAliases = Map.copyOf(soundAliases);
        final Map<String, String> particleAliases = new LinkedHashMap<>();
        final JsonObject particles = entity.getAsJsonObject("particle_effects");
        // Particle aliases follow the same limits as sound aliases and map effect short names to
        // particle event names.
        if (particles != null) {
            if (particles.size() > MAX_EFFECT_ALIASES) {
                throw new IOException("Too many actor particle aliases");
            }
            for (final Map.Entry<String, JsonElement> entry : particles.entrySet()) {
                final String name = entry.getValue().getAsString();
                if (entry.getKey().length() > 512 || name.length() > 512) {
                    throw new IOException("Invalid actor particle alias");
                }
                particleAliases.put(entry.getKey(), name);
            }
        }
        this.particleAliases = Map.copyOf(particleAliases);
        final Map<String, String> aliases = new LinkedHashMap<>();
        final JsonObject declaredAnimations = entity.getAsJsonObject("animations");
        if (declaredAnimations != null) {
            // Each alias value must be a string; getAsString throws on objects or arrays, and
            // serverActor turns that into an IOException.
            declaredAnimations.entrySet()
                    .forEach(animationEntry -> aliases.put(
                            animationEntry.getKey(),
                            animationEntry.getValue().getAsString()
                    ));
        }
        // Each object in animation_controllers contributes its values as direct controller names
        // with a constant weight of 1. Its keys are not used, and the names bypass alias lookup.
        final List<Reference> legacy = new ArrayList<>();
        if (entity.has("animation_controllers")) {
            for (final JsonElement declaration : entity.getAsJsonArray("animation_controllers")) {
                for (final Map.Entry<String, JsonElement> entry : declaration.getAsJsonObject().entrySet()) {
                    legacy.add(new Reference(entry.getValue().getAsString(), BedrockMolang.Program.parse(null, 1.0F), true));
                }
            }
        }
        // Overrides are merged after the description's own aliases, so an option mapping replaces
        // any alias with the same name.
        aliases.putAll(overrides);
        this.aliases = Map.copyOf(aliases);
        final JsonObject scripts = entity.getAsJsonObject("scripts");
        // Scale reads the scripts object as found, which may be null.
        scale = BedrockActorScale.read(scripts);
        this.initialize = programs(scripts == null ? null : scripts.get("initialize"));
        this.preAnimation = programs(scripts == null ? null : scripts.get("pre_animation"));
        final JsonElement animate = scripts == null ? null : scripts.get("animate");
        // Direct controller roots stay ahead of the animate roots appended here. More than 256
        // roots in total rejects the description.
        legacy.addAll(references(animate));
        if (legacy.size() > 256) {
            throw new IOException("Too many actor animation roots");
        }
        this.roots = List.copyOf(legacy);
        this.animations = new LinkedHashMap<>();
        this.controllers = new LinkedHashMap<>();
        // Each root gets its own fresh chain set, so the same controller reached from two roots is
        // not treated as a cycle. The second visit simply finds it already resolved.
        for (final Reference root : roots) {
            resolve(root.name, animationDefinitions, controllerDefinitions, new HashSet<>(), 0, root.direct);
        }
    }

    /**
     * Turns a reference into parsed definitions, recursing through controller states. A non-direct
     * name is first mapped through the aliases, and unknown or empty names are ignored without
     * error. For example, an alias that maps to controller.animation.x parses that controller and
     * then resolves each state's references one level deeper.
     */
    private void resolve(
            final String alias,
            final Map<String, JsonObject> animations,
            final Map<String, ControllerResource> controllers,
            final Set<String> chain,
            final int depth,
            final boolean direct
    ) throws IOException {
        final String name = direct ? alias : this.aliases.get(alias);
        if (name == null || name.isEmpty()) return;
        // The chain holds the names on the current recursion path. Meeting one again, or going
        // deeper than 32 levels, fails as a cycle, so self-referencing controllers cannot recurse
        // forever.
        if (depth > 32 || !chain.add(name)) {
            throw new IOException("Cyclic actor animation controller");
        }
        // A name counts as a controller when it has the controller prefix or is a known
        // controller. An unknown prefixed name resolves to nothing.
        if (name.startsWith("controller.animation.") || controllers.containsKey(name)) {
            if (!this.controllers.containsKey(name)) {
                final ControllerResource resource = controllers.get(name);
                if (resource != null) {
                    // Parsed controllers are shared across instances through a cache keyed by
                    // definition object. Deferred and immediate readings use separate caches
                    // because the entry flag is part of the result.
                    final BedrockActorAnimation.Controller controller = parsed(
                            resource.deferredEntry ? DEFERRED_CONTROLLERS : CONTROLLERS,
                            resource.definition,
                            definition -> BedrockActorAnimation.Controller.read(definition, resource.deferredEntry)
                    );
                    // Child references are resolved before the controller is stored. If a child
                    // fails, this controller is not stored either.
                    for (final State state : controller.states.values()) {
                        for (final Reference reference : state.animations) {
                            resolve(reference.name, animations, controllers, chain, depth + 1, reference.direct);
                        }
                    }
                    this.controllers.put(name, controller);
                }
            }
        } else if (!this.animations.containsKey(name)) {
            // Animation definitions are stored lowercased, so the lookup lowercases the name; the
            // parsed result is stored under the name as written.
            final JsonObject definition = animations.get(Ascii.toLowerCase(name));
            if (definition != null) {
                this.animations.put(name, parsed(ANIMATIONS, definition, BedrockBoneAnimation::parse));
            }
        }
        // Removing the name lets sibling branches visit it again, so only a true path cycle fails.
        chain.remove(name);
    }

    /**
     * True when the description maps at least one sound or particle effect name.
     */
    public boolean hasEffects() {
        return !soundAliases.isEmpty() || !particleAliases.isEmpty();
    }

    /**
     * Each call returns an independent playback state. All of them share this instance's
     * definitions and lazily growing resolved maps.
     */
    public Playback playback() {
        return new Playback();
    }

    @FunctionalInterface
    public interface Query {

        Object evaluate(List<Object> arguments);
    }

    /**
     * Inner class so that play can use the enclosing instance's library; without a library, play
     * does nothing.
     */
    public final class SoundCue {

        private final String event;
        private final String locator;

        private SoundCue(final String event, final String locator) {
            this.event = event;
            this.locator = locator;
        }

        public String event() {
            return event;
        }

        public String locator() {
            return locator;
        }

        public void play(final Vec3 position) {
            if (resources != null) BedrockSoundPlayback.play(resources, event, position);
        }
    }

    /**
     * Holds the Molang copy taken when the cue was created, so particle initialization sees values
     * from that moment rather than later ones.
     */
    public final class ParticleCue {

        private final String event;
        private final BedrockAnimationParticle declaration;
        private final BedrockMolang environment;

        private ParticleCue(
                final String event,
                final BedrockAnimationParticle declaration,
                final BedrockMolang environment
        ) {
            this.event = event;
            this.declaration = declaration;
            this.environment = environment;
        }

        public String event() {
            return event;
        }

        public String locator() {
            return declaration.locator();
        }

        public boolean attached() {
            return declaration.attached();
        }

        public void play(
                final Vec3 position,
                final Supplier<BedrockParticleAttachment> attachment
        ) {
            if (resources != null) {
                BedrockParticlePlayback.play(
                        resources,
                        event,
                        environment,
                        declaration.initialization(),
                        position,
                        attachment
                );
            }
        }
    }

    /**
     * Piecewise-linear lookup over points sorted by distinct ascending inputs, clamped to the end
     * outputs. For points (0,1) and (0.5,0), a value of 0.2 gives 1 + (0 − 1)·0.2/0.5 = 0.6;
     * values at or below 0 give 1, and values at or above 0.5 give 0. Callers check for an empty
     * list first, because getFirst throws on one.
     */
    private static float curve(final List<Point> points, final float value) {
        if (value <= points.getFirst().input) return points.getFirst().output;
        for (int index = 1; index < points.size(); index++) {
            final Point right = points.get(index);
            final Point left = points.get(index - 1);
            if (value <= right.input) {
                return left.output + (right.output - left.output) * (value - left.input) / (right.input - left.input);
            }
        }
        return points.getLast().output;
    }

    /**
     * A bone-name pattern paired with the visibility it sets; matching can also take humanoid bone
     * naming into account.
     */
    public static final class PartVisibility {

        private final BedrockBonePattern pattern;
        private final boolean visible;

        public PartVisibility(final Pattern pattern, final boolean visible) {
            this(new BedrockBonePattern(pattern), visible);
        }

        public PartVisibility(final BedrockBonePattern pattern, final boolean visible) {
            this.pattern = pattern;
            this.visible = visible;
        }

        public Pattern pattern() {
            return pattern.exact();
        }

        public boolean visible() {
            return visible;
        }

        public boolean matches(final String bone, final boolean humanoidNames) {
            return pattern.matches(bone, humanoidNames);
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof final PartVisibility value
                    && pattern().equals(value.pattern()) && visible == value.visible;
        }

        @Override
        public int hashCode() {
            return 31 * pattern().hashCode() + Boolean.hashCode(visible);
        }

        @Override
        public String toString() {
            return "PartVisibility[pattern=" + pattern() + ", visible=" + visible + "]";
        }
    }

    public record Visibility(
            boolean specified,
            List<List<PartVisibility>> controllers
    ) {

        public static final Visibility UNSPECIFIED = new Visibility(false, List.of());

        public Visibility {
            controllers = controllers.stream()
                    .map(List::copyOf)
                    .toList();
        }

        public boolean visible(final String bone) {
            return visible(bone, false);
        }

        /**
         * Unspecified visibility shows every bone. Within one controller the last matching part
         * wins, starting from visible. The bone is shown if any controller leaves it visible.
         * Example: one controller [all bones → hidden, "head" → shown] shows "head" and hides
         * "arm".
         */
        public boolean visible(final String bone, final boolean humanoidNames) {
            if (!specified) return true;
            for (final List<PartVisibility> controller : controllers) {
                boolean visible = true;
                for (final PartVisibility part : controller) {
                    if (part.matches(bone, humanoidNames)) visible = part.visible;
                }
                if (visible) return true;
            }
            return false;
        }
    }

    private interface Parser<T> {
        T parse(JsonObject definition) throws IOException;
    }

    /**
     * Guava weak keys compare by identity, so a cached parse belongs to one exact definition
     * object and goes away with it. The get-then-put in parsed can parse the same definition twice
     * under races; the later put wins.
     */
    private static final Map<JsonObject, BedrockBoneAnimation> ANIMATIONS = new MapMaker().weakKeys().makeMap();
    private static final Map<JsonObject, Controller> CONTROLLERS = new MapMaker().weakKeys().makeMap();
    private static final Map<JsonObject, Controller> DEFERRED_CONTROLLERS = new MapMaker().weakKeys().makeMap();

    /**
     * Returns the cached parse for this definition object, or parses it and stores the result. A
     * parser failure stores nothing, so the next call tries again.
     */
    private static <T> T parsed(final Map<JsonObject, T> cache, final JsonObject definition, final Parser<T> parser)
            throws IOException {
        final T cached = cache.get(definition);
        if (cached != null) return cached;
        final T parsed = parser.parse(definition);
        cache.put(definition, parsed);
        return parsed;
    }

    /**
     * Mutable per-actor playback. It is not synchronized and expects to be driven from one thread,
     * in the order sample, then any of the Molang-reading accessors.
     */
    public final class Playback {

        /**
         * Replaced with a fresh runtime whenever the playback restarts, which drops every Molang
         * variable.
         */
        private BedrockMolang molang = new BedrockMolang();
        /**
         * Null until the first advancing sample creates the root nodes; reset to null to force a
         * restart.
         */
        private List<Active> active;
        private NativeAnimationControllers commandSource;
        /**
         * Revision of the last applied command snapshot; zero forces the next update to re-read
         * the source.
         */
        private long commandRevision;
        /**
         * Controller name to the node that server commands drive. A slot may be one of the root
         * nodes, reused, or a node that exists only here.
         */
        private final Map<String, Active> commandSlots
                = new LinkedHashMap<>();
        /**
         * Highest command selection number already applied per controller, so an older selection
         * never switches the state back.
         */
        private final Map<String, Long> selections = new HashMap<>();
        /**
         * The state whose timing and finished queries are visible while its controller is being
         * evaluated; outside that it is null, and the queries answer 0 or false.
         */
        private StatePlayback queryState;
        /**
         * NaN makes the first sample neither equal to nor earlier than the previous time; the
         * delta is still 0 because no roots exist yet.
         */
        private float previousTime = Float.NaN;
        private float delta;
        /**
         * Counts nodes created by create, checked against MAX_REFERENCED_ROOTS.
         */
        private int allocated;
        private Map<String, BedrockBoneAnimation.Transform> pose
                = Map.of();
        private boolean eventsEnabled;
        /**
         * Queries answered by the playback itself. They are layered over the frame's queries on
         * each sample. bone_aabb returns a bone's bounds binding for exactly one string argument,
         * and 0 for anything else or for an unknown bone.
         */
        private final Map<String, Object> playbackQueries = Map.of(
                "state_time", (Query) arguments -> queryState == null
                        ? 0F : queryState.time,
                "all_animations_finished", (Query) arguments -> queryState != null && queryState.allFinished(),
                "any_animation_finished", (Query) arguments -> queryState != null && queryState.anyFinished(),
                "bone_aabb", (Query) arguments -> {
                    if (arguments.size() == 1 && arguments.getFirst() instanceof final String bone) {
                        final MutableObjectBinding bounds = boneBounds.get(bone.toLowerCase(Locale.ROOT));
                        return bounds == null ? 0F : bounds;
                    }
                    return 0F;
                }
        );
        private Consumer<BedrockActorAnimation.SoundCue> soundOutput;
        private Consumer<BedrockActorAnimation.ParticleCue> particleOutput;
        /**
         * An access-ordered LinkedHashMap that drops its eldest entry beyond 256, which makes it a
         * least-recently-used cache of compiled expressions.
         */
        private final Map<String, BedrockMolang.Program> expressions
                = new LinkedHashMap<>(16, 0.75F, true) {

            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, BedrockMolang.Program> eldest) {
                return size() > 256;
            }
        };

        public boolean started() {
            return active != null;
        }

        /**
         * Commands can only attach to nodes once the roots exist, so before the first sample this
         * does nothing.
         */
        public void prepareCommands() {
            if (active != null) updateCommands();
        }

        /**
         * Setting the same source again does nothing. Replacing an existing source restarts the
         * whole playback so slots from the old source do not linger. The first assignment keeps
         * the current state. Zeroing the revision makes the next update read the new source in
         * full.
         */
        public void commands(final NativeAnimationControllers source) {
            if (commandSource == source) return;
            if (commandSource != null) {
                molang = new BedrockMolang();
                active = null;
                previousTime = Float.NaN;
                allocated = 0;
                commandSlots.clear();
                selections.clear();
            }
            commandSource = source;
            commandRevision = 0L;
        }

        /**
         * Resolves a command's name first as an alias and then as a full name. It returns a
         * non-direct reference when the alias leads to a resolved definition, a direct one when
         * the name itself resolved, and null otherwise. A name that is not an alias makes the
         * first resolve return at once.
         */
        private Reference commandReference(final String alias) throws IOException {
            resolve(
                    alias,
                    animationDefinitions,
                    controllerDefinitions,
                    new HashSet<>(),
                    0,
                    false
            );
            final String mapped = aliases.get(alias);
            if (mapped != null && (animations.containsKey(mapped)
                    || controllers.containsKey(mapped))) {
                return new Reference(alias, BedrockMolang.Program.parse(null, 1F));
            }
            resolve(
                    alias,
                    animationDefinitions,
                    controllerDefinitions,
                    new HashSet<>(),
                    0,
                    true
            );
            return animations.containsKey(alias) || controllers.containsKey(alias)
                    ? new Reference(alias, BedrockMolang.Program.parse(null, 1F), true)
                    : null;
        }

        /**
         * Finds or creates the node a command controller drives. A root with the same reference
         * name is reused only if it is a controller with a parsed definition, otherwise null. When
         * the name is an alias that resolves, its declared controller must exist. Otherwise a
         * synthetic controller is made whose initial state is the first commanded state; its
         * states all fall back to the empty state.
         */
        private Active commandSlot(
                final String name,
                final String initial
        ) throws IOException {
            final Active existing = commandSlots.get(name);
            if (existing != null) return existing;
            for (final Active root : active) {
                if (root.reference.name.equals(name)) {
                    if (!root.controllerReference
                            || root.controller == null) return null;
                    commandSlots.put(name, root);
                    return root;
                }
            }
            Controller controller = new Controller(
                    initial,
                    Map.of(),
                    Set.of(),
                    true
            );
            if (aliases.containsKey(name)) {
                final Reference reference = commandReference(name);
                if (reference != null) {
                    final Controller declared = controllers.get(aliases.get(name));
                    if (declared == null) return null;
                    controller = declared;
                }
            }
            final Active slot = new Active(
                    new Reference(
                            name,
                            BedrockMolang.Program.parse(null, 1F)
                    ),
                    true,
                    null,
                    controller
            );
            commandSlots.put(name, slot);
            return slot;
        }

        /**
         * Applies a command snapshot once per revision. States never commanded (first command 0)
         * are skipped, states are ordered by first command, and controllers by their earliest
         * state. This creates slots in the order the commands were issued. Each valid state has
         * its animation and its next states' animations bound to it. The state with the highest
         * selection above the recorded one becomes pending and is switched to on the next apply.
         */
        private void updateCommands() {
            if (commandSource == null) return;
            final NativeAnimationControllers.Snapshot snapshot
                    = commandSource.snapshot();
            if (snapshot.revision() == commandRevision) return;
            commandRevision = snapshot.revision();
            final List<CommandController> resolved = new ArrayList<>();
            for (final Map.Entry<String, Map<String, NativeAnimationControllers.State>> controller
                    : snapshot.controllers().entrySet()) {
                final List<CommandState> states = new ArrayList<>();
                for (final Map.Entry<String, NativeAnimationControllers.State> entry
                        : controller.getValue().entrySet()) {
                    // A first-command value of 0 means the state has never been commanded.
                    if (entry.getValue().firstCommand() == 0L) continue;
                    try {
                        final Reference animation = commandReference(entry.getKey());
                        if (animation != null) {
                            states.add(new CommandState(
                                    entry.getKey(),
                                    entry.getValue(),
                                    animation
                            ));
                        }
                    } catch (final IOException invalid) {
                        // A bad state is logged and skipped; the rest of the snapshot still
                        // applies.
                        invalidCommand(entry.getKey(), invalid);
                    }
                }
                states.sort(Comparator.comparingLong(state -> state.definition.firstCommand()));
                if (!states.isEmpty()) {
                    resolved.add(new CommandController(controller.getKey(), states));
                }
            }
            resolved.sort(Comparator.comparingLong(
                    controller -> controller.states.getFirst()
                            .definition.firstCommand()
            ));
            for (final CommandController controller : resolved) {
                Active slot = null;
                String selected = null;
                long selection = selections.getOrDefault(controller.name, 0L);
                for (final CommandState entry : controller.states) {
                    final NativeAnimationControllers.State definition
                            = entry.definition;
                    try {
                        if (slot == null) {
                            // The first state that resolves supplies the initial state name when a
                            // new slot is created.
                            slot = commandSlot(controller.name, entry.name);
                        }
                        // No usable slot means this controller cannot be driven, so its remaining
                        // states are skipped.
                        if (slot == null) break;
                        final StatePlayback state = slot.state(entry.name);
                        state.bind(entry.animation);
                        // Target states of the next-state names get their animations bound now, so
                        // that a transition into them has something to play.
                        for (final String next : definition.nextStates()) {
                            final StatePlayback target = slot.state(next);
                            final Reference child = commandReference(next);
                            if (child != null) target.bind(child);
                        }
                        state.command(definition);
                        if (definition.selection() > selection) {
                            selected = entry.name;
                            selection = definition.selection();
                        }
                    } catch (final IOException invalid) {
                        invalidCommand(entry.name, invalid);
                    }
                }
                // Only a selection newer than the last applied one switches the slot. For example,
                // with 3 recorded, a snapshot whose best state carries 5 sets that state pending
                // and records 5.
                if (slot != null && selected != null) {
                    slot.pending = slot.state(selected);
                    selections.put(controller.name, selection);
                }
            }
        }

        private void invalidCommand(
                final String animation,
                final IOException invalid
        ) {
            Logger.getLogger(BedrockActorAnimation.class.getName())
                    .log(Level.WARNING, "Invalid server actor animation "
                            + animation, invalid);
        }

        private record CommandState(
                String name,
                NativeAnimationControllers.State definition,
                Reference animation
        ) {
        }

        private record CommandController(
                String name,
                List<CommandState> states
        ) {
        }

        /**
         * Evaluates an arbitrary Molang string against the playback's current state. Parsed
         * programs go into the 256-entry cache, parse failures are not cached, and any IOException
         * returns the fallback.
         */
        public float expression(final String source, final float fallback) {
            try {
                BedrockMolang.Program program = expressions.get(source);
                if (program == null) {
                    program = BedrockMolang.Program.parse(
                            new JsonPrimitive(source),
                            fallback
                    );
                    expressions.put(source, program);
                }
                return molang.evaluate(program, fallback);
            } catch (final IOException invalid) {
                return fallback;
            }
        }

        /**
         * Samples with events enabled but no sound or particle consumer, so cues are computed and
         * dropped.
         */
        public Map<String, BedrockBoneAnimation.Transform> sample(
                final float time,
                final Frame input
        ) {
            return sample(time, input, true, null);
        }

        public Map<String, BedrockBoneAnimation.Transform> sample(
                final float time,
                final Frame input,
                final boolean eventsEnabled,
                final Consumer<BedrockActorAnimation.SoundCue> soundOutput
        ) {
            return sample(time, input, eventsEnabled, soundOutput, null);
        }

        public Map<String, BedrockBoneAnimation.Transform> sample(
                final float time,
                final Frame input,
                final boolean eventsEnabled,
                final Consumer<BedrockActorAnimation.SoundCue> soundOutput,
                final Consumer<BedrockActorAnimation.ParticleCue> particleOutput
        ) {
            // A non-finite time returns an empty pose without touching any state, and a repeated
            // time returns the previous pose without running any script.
            if (!Float.isFinite(time)) return Map.of();
            if (time == previousTime) return pose;
            this.eventsEnabled = eventsEnabled;
            this.soundOutput = soundOutput;
            this.particleOutput = particleOutput;
            // Going back in time restarts everything: a fresh Molang runtime, new roots, command
            // slots rebuilt from revision zero, and initialize scripts run again.
            if (time < previousTime) {
                molang = new BedrockMolang();
                active = null;
                allocated = 0;
                commandSlots.clear();
                selections.clear();
                commandRevision = 0L;
            }
            // Delta is 0 on the first sample after a start or restart, and never negative. For
            // example, a previous time of 1.0 and a time of 1.05 give 0.05.
            delta = active == null ? 0F : Math.max(0F, time - previousTime);
            previousTime = time;
            queryState = null;
            // The playback's own queries are layered with the frame's queries; the same layer is
            // passed to every node.
            final Map<String, Object> queries = BedrockQueryLayer.of(input.queries, playbackQueries);
            molang.resetQueries(queries, 0F, time, delta);
            molang.context(input.context());
            // Roots are created and initialize scripts run only here, after queries and context
            // are set, so initialize sees this frame's inputs.
            if (active == null) {
                active = create(roots);
                run(initialize);
            }

            molang.variables(input.variables);
            // Commands are merged after frame variables are set and before pre_animation, so
            // command-driven slots exist before any node is applied.
            updateCommands();
            run(preAnimation);
            // Each parent script runs under its own context. The frame's context is restored
            // afterwards so the nodes are evaluated against it.
            for (final ParentSetup setup : input.parentSetup()) {
                molang.context(setup.context);
                molang.value(setup.program);
            }
            molang.context(input.context());
            final Map<String, BedrockBoneAnimation.Transform> result = new LinkedHashMap<>();
            for (final Active value : active) {
                value.apply(time, 1F, queries, result);
            }
            // Slots driven only by commands are applied after every root, on top of their result.
            // Slots that are also roots are skipped, since they were already applied.
            for (final Active value : commandSlots.values()) {
                if (!active.contains(value)) {
                    value.apply(time, 1F, queries, result);
                }
            }
            // The immutable copy is kept so that a repeated time can return it unchanged.
            pose = Map.copyOf(result);
            return pose;
        }

        /**
         * Runs a parent script immediately, outside sample. The given context stays set until the
         * next sample replaces it.
         */
        public void parentSetup(
                final List<String> expressions,
                final Map<String, Object> context
        ) throws IOException {
            molang.context(context);
            molang.value(BedrockMolang.Program.script(expressions));
        }

        /**
         * A cue is dropped when no consumer was given or when the effect has no mapped sound
         * event.
         */
        private void sound(final BedrockAnimationSound sound) {
            if (soundOutput == null) return;
            final SoundCue cue = soundCue(sound);
            if (cue != null) soundOutput.accept(cue);
        }

        private void particle(final BedrockAnimationParticle.Cue declaration) {
            if (particleOutput == null) return;
            final ParticleCue cue = particleCue(declaration);
            if (cue != null) particleOutput.accept(cue);
        }

        /**
         * Maps the particle's effect short name through the description's particle aliases. Null
         * when the name is unmapped or maps to an empty event.
         */
        public ParticleCue particleCue(final BedrockAnimationParticle.Cue cue) {
            final BedrockAnimationParticle declaration = cue.declaration;
            final String event = particleAliases.get(declaration.effect());
            return event == null || event.isEmpty()
                    ? null
                    : new ParticleCue(event, declaration, cue.environment);
        }

        /**
         * Starts a fresh, unstarted playback of the same instance; nothing from this playback's
         * state is copied.
         */
        public BedrockActorAnimation.Playback fork() {
            return new BedrockActorAnimation.Playback();
        }

        public boolean hasCompleteQueries() {
            return molang.hasCompleteQueries();
        }

        public List<String> missingQueries() {
            return molang.missingQueries();
        }

        public Value variables() {
            return molang.variablesSnapshot();
        }

        /**
         * Reads visibility from the Molang state left by the latest sample.
         */
        public Visibility visibility() {
            return visibility.sample(molang);
        }

        public BedrockPlayerControllers.Selection renderControllers(
                final BedrockPlayerControllers controllers
        ) throws IOException {
            // Selects render controllers using the current Molang state, passing true to select.
            return controllers.select(molang, true);
        }

        public BedrockAttachableBindings.Resolved bindings(
                final BedrockAttachableBindings bindings
        ) throws IOException {
            return bindings.evaluate(molang);
        }

        public BedrockBoneAnimation.Vector scale() {
            return scale.sample(molang);
        }

        /**
         * Maps the sound's effect short name through the description's sound aliases, keeping its
         * locator. Null when unmapped or empty.
         */
        public BedrockActorAnimation.SoundCue soundCue(final BedrockAnimationSound sound) {
            final String event = soundAliases.get(sound.effect());
            return event == null || event.isEmpty()
                    ? null
                    : new BedrockActorAnimation.SoundCue(event, sound.locator());
        }

        /**
         * Non-direct references go through the aliases, and names that do not resolve are skipped.
         * Past MAX_REFERENCED_ROOTS allocations the remaining references are dropped without
         * error. A node whose animation and controller both turn out null applies nothing.
         */
        private List<Active> create(final List<BedrockActorAnimation.Reference> references) {
            final List<Active> values = new ArrayList<>();
            for (final BedrockActorAnimation.Reference reference : references) {
                final String name = reference.direct ? reference.name : aliases.get(reference.name);
                if (name == null || name.isEmpty()) continue;
                if (++allocated > MAX_REFERENCED_ROOTS) break;
                values.add(new Active(
                        reference,
                        name.startsWith("controller.animation.") || controllers.containsKey(name),
                        animations.get(name),
                        controllers.get(name)
                ));
            }
            return List.copyOf(values);
        }

        private void run(final List<BedrockMolang.Program> programs) {
            // Scripts run for their side effects on Molang variables; each result is discarded.
            programs.forEach(program -> molang.evaluate(program, 0F));
        }

        /**
         * One node of the playback tree: either a keyframe animation with its own clock or a
         * controller state machine whose states own child nodes.
         */
        private final class Active {

            private final BedrockActorAnimation.Reference reference;
            private final boolean controllerReference;
            private final BedrockBoneAnimation animation;
            private final BedrockActorAnimation.Controller controller;
            /**
             * States are created on demand by name, so a controller's unused states cost nothing.
             */
            private final Map<String, StatePlayback> states
                    = new HashMap<>();
            private BedrockBoneAnimation.Playback playback;
            private StatePlayback current;
            private StatePlayback outgoing;
            /**
             * Set by server commands; it forces a switch on the next apply, ahead of any normal
             * transitions.
             */
            private StatePlayback pending;
            private float elapsed;
            private float blendTime;

            private Active(
                    final BedrockActorAnimation.Reference reference,
                    final boolean controllerReference,
                    final BedrockBoneAnimation animation,
                    final BedrockActorAnimation.Controller controller
            ) {
                this.reference = reference;
                this.controllerReference = controllerReference;
                this.animation = animation;
                this.controller = controller;
                // The animation playback is bound to the Molang runtime that exists at creation; a
                // restart rebuilds the nodes along with the runtime.
                if (animation != null) playback = animation.playback(molang);
            }

            /**
             * An animation node reports its playback's completion; a controller node reports
             * whether every child of its current state has finished.
             */
            private boolean completed() {
                return playback != null ? playback.completed() : current != null && current.completed;
            }

            /**
             * An animation restarts from zero with a new playback. A controller keeps its current
             * state and only resets that state's clock and children.
             */
            private void reset() {
                elapsed = 0F;
                if (animation != null) {
                    playback = animation.playback(molang);
                    return;
                }
                if (current != null) current.reset();
            }

            /**
             * A name missing from the controller gets the empty state, with no animations and no
             * transitions; command-only states rely on this.
             */
            private StatePlayback state(final String name) {
                return states.computeIfAbsent(
                        name,
                        key -> new StatePlayback(
                                controller.states.getOrDefault(key, EMPTY_STATE)
                        )
                );
            }

            /**
             * Weight is the parent's weight times this reference's weight expression. Anything
             * below Math.ulp(1F), about 1.19e-7, skips the node entirely, so a muted animation's
             * clock does not advance.
             */
            private void apply(
                    final float time,
                    final float inheritedWeight,
                    final Map<String, ?> queries,
                    final Map<String, BedrockBoneAnimation.Transform> pose
            ) {
                if (playback == null && !controllerReference) return;
                final float weight = inheritedWeight * molang.evaluate(reference.weight, 1F);
                if (weight < Math.ulp(1F)) return;
                if (playback != null) {
                    elapsed += delta;
                    animation.compose(
                            pose,
                            playback.sample(
                                    elapsed,
                                    queries,
                                    pose,
                                    eventsEnabled,
                                    Playback.this::sound,
                                    Playback.this::particle
                            ),
                            weight
                    );
                    // After the animation sample, the query layer is re-applied to the Molang
                    // runtime with this sample's time and delta before the next node runs.
                    molang.queries(queries, 0F, time, delta);
                    return;
                }
                if (controller == null) return;
                // Below full weight, the pose is snapshotted first so the controller's whole
                // contribution can later be blended against it by that weight.
                final Map<String, BedrockBoneAnimation.Transform> previousPose
                        = weight == 1F ? null : new LinkedHashMap<>(pose);
                // Controller variables are saved here and restored in the finally block, so their
                // remapped values exist only while this controller is evaluated.
                final Map<String, Value> saved
                        = molang.saveVariables(controller.variables);
                StatePlayback entered = null;
                try {
                    final boolean first = current == null;
                    if (first) current = state(controller.initial);
                    // A commanded switch takes priority. The previous state's clock advances once
                    // more, its exit scripts run only if the state really changes, and it becomes
                    // the outgoing state only if it has a blend curve. Selecting the current state
                    // again just resets it.
                    if (pending != null) {
                        final StatePlayback previous = current;
                        if (!first) {
                            queryState = previous;
                            previous.time += delta;
                        }
                        current = pending;
                        pending = null;
                        current.reset();
                        outgoing = !first && !previous.definition.blend.isEmpty() ? previous : null;
                        blendTime = 0F;
                        if (!first && previous != current && eventsEnabled)
                            run(previous.definition.exit);
                        if (first || previous != current) {
                            if (eventsEnabled) run(current.definition.entry);
                            entered = current;
                        }
                    } else if (!first || !controller.deferredEntry) {
                        queryState = current;
                        current.time += delta;
                        boolean transitioned = false;
                        for (final Transition transition : current.definition.transitions) {
                            if (molang.evaluate(transition.condition, 0F) == 0F) continue;
                            final StatePlayback previous = current;
                            current = state(transition.target);
                            current.reset();
                            outgoing = !first && !previous.definition.blend.isEmpty() ? previous : null;
                            blendTime = 0F;
                            if (!first && previous != current && eventsEnabled)
                                run(previous.definition.exit);
                            if (first || previous != current) {
                                if (eventsEnabled) run(current.definition.entry);
                                entered = current;
                            }
                            transitioned = true;
                            break;
                        }
                        if (first && !transitioned) {
                            if (eventsEnabled) run(current.definition.entry);
                            entered = current;
                        }
                    } else {
                        current.reset();
                        if (eventsEnabled) run(current.definition.entry);
                        entered = current;
                    }
                    // States are composed at full strength here; the controller's own weight is
                    // applied afterwards through the snapshot taken above.
                    applyStates(time, weight, queries, pose);
                    if (previousPose != null) {
                        BedrockBoneAnimation.weightController(pose, previousPose, weight);
                    }
                    // Particle and sound cues for a newly entered state fire after the pose is
                    // built. Each particle gets its own Molang copy taken at that moment.
                    if (entered != null && eventsEnabled) {
                        entered.definition.particles.forEach(declaration -> particle(new BedrockAnimationParticle.Cue(
                                declaration,
                                molang.copy()
                        )));
                        entered.definition.sounds.forEach(Playback.this::sound);
                    }
                } finally {
                    queryState = null;
                    molang.restoreVariables(saved);
                }
            }

            /**
             * Without an outgoing state, the current state plays at full weight. During a blend,
             * the outgoing weight comes from its curve. For example, blend_transition 0.5 with
             * blendTime 0.2 gives 0.6 to the old state and 0.4 to the new. Once the old weight
             * falls below ulp the blend ends and the old state's clock returns to zero.
             */
            private void applyStates(
                    final float time,
                    final float weight,
                    final Map<String, ?> queries,
                    final Map<String, BedrockBoneAnimation.Transform> pose
            ) {
                if (outgoing == null) {
                    current.apply(time, 1F, queries, pose);
                    return;
                }
                outgoing.time += delta;
                blendTime += delta;
                final float oldWeight = outgoing.definition.blend.isEmpty() ? 0F : curve(outgoing.definition.blend, blendTime);
                if (oldWeight < Math.ulp(1F)) {
                    final StatePlayback previous = outgoing;
                    outgoing = null;
                    blendTime = 0F;
                    current.apply(time, 1F, queries, pose);
                    previous.time = 0F;
                } else if (outgoing.definition.shortestPath) {
                    final Map<String, BedrockBoneAnimation.Transform> before = new LinkedHashMap<>();
                    final Map<String, BedrockBoneAnimation.Transform> after = new LinkedHashMap<>();
                    outgoing.apply(time, 1F, queries, before);
                    current.apply(time, 1F, queries, after);
                    BedrockBoneAnimation.blendStates(pose, before, after, 1F - oldWeight);
                } else {
                    outgoing.apply(time, oldWeight, queries, pose);
                    current.apply(time, 1F - oldWeight, queries, pose);
                }
            }
        }

        /**
         * Runtime data for one controller state. Its definition can be replaced by commands, its
         * children are created from the definition's animations, and its clock feeds the
         * state_time query.
         */
        private final class StatePlayback {

            private BedrockActorAnimation.State definition;
            private final List<Active> children;
            private long commandRevision;
            private float time;
            private boolean completed;

            private StatePlayback(final BedrockActorAnimation.State definition) {
                this.definition = definition;
                // Children are created once, counted against the allocation cap. A later command
                // that replaces the definition keeps these children.
                children = new ArrayList<>(create(definition.animations));
            }

            /**
             * Adds a child for the reference unless one with the same reference name already
             * exists, so repeated bindings from each snapshot are harmless.
             */
            private void bind(final Reference reference) {
                if (children.stream().noneMatch(child -> child.reference.name.equals(reference.name))) {
                    children.addAll(create(List.of(reference)));
                }
            }

            /**
             * Runs once per selection number. It adds the command's transitions that are not
             * already present, comparing target and expression text. It replaces the blend with a
             * linear fade from 1 to 0 over the blend-out time, or none for 0, and forces
             * shortest-path blending.
             */
            private void command(
                    final NativeAnimationControllers.State command
            ) throws IOException {
                if (commandRevision == command.selection()) return;
                final List<Transition> transitions = new ArrayList<>(definition.transitions);
                for (final NativeAnimationControllers.Transition transition
                        : command.transitions()) {
                    if (transitions.stream().noneMatch(existing
                            -> existing.target.equals(transition.target())
                            && existing.source.equals(transition.expression()))) {
                        BedrockMolang.Program condition;
                        try {
                            condition = BedrockMolang.Program.parse(
                                    new JsonPrimitive(transition.expression()),
                                    0F
                            );
                        } catch (final IOException invalid) {
                            Logger.getLogger(BedrockActorAnimation.class.getName())
                                    .log(Level.WARNING, "Invalid server actor stop expression", invalid);
                            // An unparsable stop expression is logged and replaced by the parse of
                            // null with fallback 0, so the transition keeps its target.
                            condition = BedrockMolang.Program.parse(null, 0F);
                        }
                        transitions.add(new Transition(
                                transition.target(),
                                condition,
                                transition.expression()
                        ));
                    }
                }
                definition = new State(
                        definition.animations,
                        List.copyOf(transitions),
                        definition.entry,
                        definition.exit,
                        definition.sounds,
                        definition.particles,
                        definition.variables,
                        command.blendOutTime() == 0F
                                ? List.of()
                                : List.of(
                                        new Point(0F, 1F),
                                        new Point(command.blendOutTime(), 0F)
                                ),
                        true
                );
                commandRevision = command.selection();
            }

            private boolean allFinished() {
                return children.stream().allMatch(Active::completed);
            }

            private boolean anyFinished() {
                return children.stream().anyMatch(Active::completed);
            }

            private void reset() {
                time = 0F;
                completed = false;
                children.forEach(Active::reset);
            }

            /**
             * State variables are sampled before the children run, so children see the remapped
             * values. The completed flag is recomputed afterwards. A state with no children counts
             * as finished, because allMatch on an empty list is true.
             */
            private void apply(
                    final float time,
                    final float weight,
                    final Map<String, ?> queries,
                    final Map<String, BedrockBoneAnimation.Transform> pose
            ) {
                if (weight < Math.ulp(1F)) return;
                for (final Map.Entry<String, BedrockActorAnimation.Variable> variable : definition.variables.entrySet()) {
                    molang.variable(variable.getKey(), variable.getValue().sample(molang));
                }
                for (final Active child : children) {
                    child.apply(time, weight, queries, pose);
                }
                completed = allFinished();
            }
        }
    }

    /**
     * A controller definition together with its entry mode, where deferredEntry means a format
     * version of at least 1.18.10.
     */
    private record ControllerResource(JsonObject definition, boolean deferredEntry) {
    }

    /**
     * direct means the name is already a full definition name and skips alias lookup. The
     * two-argument form is always an alias reference.
     */
    private record Reference(String name, BedrockMolang.Program weight, boolean direct) {

        private Reference(final String name, final BedrockMolang.Program weight) {
            this(name, weight, false);
        }
    }

    private record Point(float input, float output) {
    }

    /**
     * The input expression is evaluated with fallback 0 and then remapped when a curve is given.
     * For example, a curve (0,0),(1,10) turns 0.25 into 2.5 and clamps 3 to 10.
     */
    private record Variable(BedrockMolang.Program input, List<BedrockActorAnimation.Point> curve) {

        float sample(final BedrockMolang molang) {
            final float value = molang.evaluate(input, 0F);
            return curve.isEmpty() ? value : BedrockActorAnimation.curve(curve, value);
        }
    }

    /**
     * The expression text is kept so that command merging can detect a transition that already
     * exists.
     */
    private record Transition(String target, BedrockMolang.Program condition, String source) {
    }

    private record State(
            List<Reference> animations,
            List<Transition> transitions,
            List<BedrockMolang.Program> entry,
            List<BedrockMolang.Program> exit,
            List<BedrockAnimationSound> sounds,
            List<BedrockAnimationParticle> particles,
            Map<String, Variable> variables,
            List<Point> blend,
            boolean shortestPath
    ) {
    }

    private static final State EMPTY_STATE = new State(
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            Map.of(),
            List.of(),
            false
    );

    /**
     * variables is the union of every state's variable names, saved and restored around each
     * apply.
     */
    private record Controller(
            String initial,
            Map<String, State> states,
            Set<String> variables,
            boolean deferredEntry
    ) {

        /**
         * Validates while parsing. There must be 1 to 128 states, each transition must be an
         * object with exactly one key naming an existing state, and each curve point must be
         * finite. Curves are sorted and must have distinct inputs. Any violation throws
         * IOException; other malformed shapes throw Gson runtime exceptions.
         */
        static Controller read(final JsonObject definition, final boolean deferredEntry) throws IOException {
            final Map<String, State> states = new LinkedHashMap<>();
            final JsonObject source = definition.getAsJsonObject("states");
            if (source == null || source.isEmpty() || source.size() > MAX_CONTROLLER_STATES) {
                throw new IOException("Invalid actor controller state count");
            }
            for (final Map.Entry<String, JsonElement> entry : source.entrySet()) {
                final JsonObject state = entry.getValue().getAsJsonObject();
                final List<Transition> transitions = new ArrayList<>();
                if (state.has("transitions")) {
                    for (final JsonElement transition : state.getAsJsonArray("transitions")) {
                        if (transition.getAsJsonObject().size() != 1) {
                            throw new IOException("Invalid actor controller transition");
                        }
                        final Map.Entry<String, JsonElement> target
                                = transition.getAsJsonObject().entrySet().iterator().next();
                        if (!source.has(target.getKey())) {
                            throw new IOException("The actor controller transition target is missing");
                        }
                        transitions.add(new BedrockActorAnimation.Transition(
                                target.getKey(),
                                BedrockMolang.Program.parse(target.getValue(), 0F),
                                target.getValue().getAsString()
                        ));
                    }
                }
                final Map<String, BedrockActorAnimation.Variable> variables = new LinkedHashMap<>();
                if (state.has("variables")) {
                    for (final Map.Entry<String, JsonElement> variable : state.getAsJsonObject("variables").entrySet()) {
                        final JsonObject data = variable.getValue().getAsJsonObject();
                        final List<BedrockActorAnimation.Point> curve = new ArrayList<>();
                        if (data.has("remap_curve")) {
                            for (final Map.Entry<String, JsonElement> point : data.getAsJsonObject("remap_curve").entrySet()) {
                                // Curve inputs are JSON keys parsed with Float.parseFloat. That
                                // accepts NaN and Infinity, hence the finite check below.
                                final float input = Float.parseFloat(point.getKey());
                                final float output = point.getValue().getAsFloat();
                                if (!Float.isFinite(input) || !Float.isFinite(output)) {
                                    throw new IOException("Invalid actor variable curve");
                                }
                                curve.add(new BedrockActorAnimation.Point(input, output));
                            }
                        }
                        // JSON key order is arbitrary, but curve() needs ascending inputs.
                        // Duplicate inputs would make its interpolation divide by zero, so they
                        // are rejected.
                        curve.sort(Comparator.comparingDouble(BedrockActorAnimation.Point::input));
                        for (int index = 1; index < curve.size(); index++) {
                            if (curve.get(index).input == curve.get(index - 1).input) {
                                throw new IOException("Duplicate actor variable curve point");
                            }
                        }
                        variables.put(
                                variable.getKey(),
                                new BedrockActorAnimation.Variable(
                                        BedrockMolang.Program.parse(data.get("input"), 0F),
                                        List.copyOf(curve)
                                )
                        );
                    }
                }
                states.put(entry.getKey(), new BedrockActorAnimation.State(
                        BedrockActorAnimation.references(state.get("animations")),
                        List.copyOf(transitions),
                        BedrockActorAnimation.programs(state.get("on_entry")),
                        BedrockActorAnimation.programs(state.get("on_exit")),
                        BedrockAnimationSound.entries(state.get("sound_effects")),
                        BedrockAnimationParticle.entries(state.get("particle_effects")),
                        Collections.unmodifiableMap(variables),
                        BedrockActorAnimation.blend(state.get("blend_transition")),
                        state.has("blend_via_shortest_path") && state.get("blend_via_shortest_path").getAsBoolean()
                ));
            }
            // The declared initial_state, or "default", is used when it exists; otherwise the
            // alphabetically first state name is. For example, states "walk" and "idle" with
            // neither name present start in "idle".
            final String declared = definition.has("initial_state")
                    ? definition.get("initial_state").getAsString()
                    : "default";
            if (states.isEmpty()) {
                throw new IOException("The actor controller has no states");
            }
            final String initial = states.containsKey(declared)
                    ? declared
                    : new TreeMap<>(states).firstKey();
            final Set<String> variables = new HashSet<>();
            states.values().forEach(declaredState -> variables.addAll(declaredState.variables.keySet()));
            return new Controller(initial, Map.copyOf(states), Set.copyOf(variables), deferredEntry);
        }
    }

    // True when the format version is at least 1.18.10.
    private static boolean deferredEntry(final String version) throws IOException {
        // The -1 limit keeps trailing empty parts, so "1.18." splits into three parts and fails
        // the digit check. The first part that differs from 1, 18, 10 decides: "1.19.0" gives
        // true, "1.18.2" false and "1.10.0" false.
        final String[] parts = version.split("\\.", -1);
        if (parts.length != 3) throw new IOException("Invalid actor controller format version");
        final int[] threshold = {1, 18, 10};
        int comparison = 0;
        for (int index = 0; index < parts.length; index++) {
            final int value;
            try {
                // Each part must be one to five ASCII digits and no more than 65535, which also
                // keeps parseInt from overflowing.
                if (!parts[index].matches("[0-9]{1,5}")) {
                    throw new NumberFormatException();
                }
                value = Integer.parseInt(parts[index]);
                if (value > 65535) {
                    throw new NumberFormatException();
                }
            } catch (final NumberFormatException e) {
                throw new IOException("Invalid actor controller format version", e);
            }
            if (comparison == 0) comparison = Integer.compare(value, threshold[index]);
        }
        return comparison >= 0;
    }

    /**
     * blend_transition must be a number from 0 to 600. Zero gives an empty curve, which makes a
     * transition switch at once. For example, 0.25 gives points (0,1) and (0.25,0).
     */
    private static List<Point> blend(final JsonElement definition) throws IOException {
        if (definition == null) return List.of();
        if (!definition.isJsonPrimitive() || !definition.getAsJsonPrimitive().isNumber()) {
            throw new IOException("Invalid actor transition blend");
        }
        final float duration = definition.getAsFloat();
        if (!Float.isFinite(duration) || duration < 0F || duration > 600F) {
            throw new IOException("Invalid actor transition duration");
        }
        return duration == 0F ? List.of() : List.of(new Point(0F, 1F), new Point(duration, 0F));
    }

    /**
     * Accepts an array of names with a constant weight of 1, or objects mapping names to weight
     * expressions; an empty object is rejected. The 256-reference cap is checked after the whole
     * array has been read.
     */
    private static List<Reference> references(final JsonElement definitions) throws IOException {
        if (definitions == null) return List.of();
        final List<Reference> result = new ArrayList<>();
        for (final JsonElement element : definitions.getAsJsonArray()) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                result.add(new Reference(element.getAsString(), BedrockMolang.Program.parse(null, 1F)));
            } else if (element.getAsJsonObject().isEmpty()) {
                throw new IOException("Invalid actor animation reference");
            } else {
                for (final Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    result.add(new Reference(entry.getKey(), BedrockMolang.Program.parse(entry.getValue(), 1F)));
                }
            }
        }
        if (result.size() > MAX_ANIMATION_REFERENCES) {
            throw new IOException("Too many actor animation references");
        }
        return List.copyOf(result);
    }

    private static List<BedrockMolang.Program> programs(final JsonElement definitions) throws IOException {
        // The whole JSON element is compiled into one script program, so each list yields at most
        // one program.
        return definitions == null ? List.of() : List.of(BedrockMolang.Program.script(definitions));
    }
}
