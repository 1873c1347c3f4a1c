/*
 * Indexes the "materials" objects of JSON documents by material name, and resolves a name into a
 * Material on demand. Resolving walks the parent chain from the root down, applying each entry's
 * define and state changes to one mutable State. The result, empty or not, is cached per name
 * under the instance lock. load feeds read with each pack's .material files, bottom pack first, so
 * upper packs override lower ones. nativeDefinitions is a separate filter over a single document
 * and doesn't touch the index.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The actor materials of Bedrock .material documents. An entry "name:parent" starts from its
 * parent's defines and states and changes them with "+defines"/"-defines" and
 * "+states"/"-states" ("defines"/"states" replace them); a later document's entry of the same
 * name replaces an earlier one.
 */
public final class BedrockActorMaterialDefinitions {
    /** The keys of a material entry that the native actor shader uses. */
    private static final Set<String> NATIVE_KEYS = Set.of(
            "defines", "+defines", "-defines", "states", "+states", "-states", "depthFunc", "blendSrc", "blendDst");

    /**
     * Keyed by the part of the entry key before the first colon; the parent part lives in the
     * Entry.
     */
    private final Map<String, Entry> entries;
    /**
     * Caches misses as Optional.empty() too, so unknown names and parent cycles are walked only
     * once; it is guarded by the synchronized material().
     */
    private final Map<String, Optional<Material>> resolved = new HashMap<>();

    private BedrockActorMaterialDefinitions(final Map<String, Entry> entries) {
        this.entries = entries;
    }

    /**
     * Every .material file of the packs, bottom pack first.
     */
    public static BedrockActorMaterialDefinitions load(final ResourcePackStorage packs) {
        final List<JsonObject> documents = new ArrayList<>();
        // Order matters: read lets later documents replace earlier entries, so the top pack's
        // materials win.
        for (final ResourcePack pack : packs.getPackStackBottomToTop()) {
            for (final String path : pack.content().getFilesDeep("materials/", ".material")) {
                final JsonObject document = pack.content().getJson(path);
                // A file that getJson returns null for is skipped.
                if (document != null) documents.add(document);
            }
        }
        return read(documents);
    }

    public static BedrockActorMaterialDefinitions read(final List<JsonObject> documents) {
        final Map<String, Entry> entries = new HashMap<>();
        for (final JsonObject document : documents) {
            // A document without a "materials" object contributes nothing.
            if (!document.has("materials") || !document.get("materials").isJsonObject()) continue;
            for (final Map.Entry<String, JsonElement> material : document.getAsJsonObject("materials").entrySet()) {
                if (!material.getValue().isJsonObject()) continue;
                // The split is limited to two parts. "entity_alphatest:entity_base" gives name
                // "entity_alphatest" and parent "entity_base", and "a:b:c" gives parent "b:c". A
                // key without a colon has no parent.
                final String[] names = material.getKey().split(":", 2);
                // put replaces any earlier entry of the same name whole, including its parent.
                entries.put(names[0], new Entry(names.length > 1 ? names[1] : null, material.getValue().getAsJsonObject()));
            }
        }
        return new BedrockActorMaterialDefinitions(entries);
    }

    /**
     * A copy of a document holding, per material, only the keys the native shader uses.
     */
    public static JsonObject nativeDefinitions(final JsonObject document) {
        // The result always has a "materials" object, empty when the input has none.
        final JsonObject materials = new JsonObject();
        if (document.has("materials") && document.get("materials").isJsonObject()) {
            for (final Map.Entry<String, JsonElement> material : document.getAsJsonObject("materials").entrySet()) {
                if (!material.getValue().isJsonObject()) continue;
                final JsonObject kept = new JsonObject();
                material.getValue().getAsJsonObject().entrySet().stream()
                        .filter(entry -> NATIVE_KEYS.contains(entry.getKey()))
                        .forEach(entry -> kept.add(entry.getKey(), entry.getValue().deepCopy()));
                // The full key, including any ":parent" part, is kept. A material with no native
                // keys still appears, as an empty object.
                materials.add(material.getKey(), kept);
            }
        }
        final JsonObject result = new JsonObject();
        result.add("materials", materials);
        return result;
    }

    /**
     * Synchronized because resolved is a plain HashMap shared by all callers.
     */
    public synchronized Optional<Material> material(final String name) {
        final Optional<Material> known = resolved.get(name);
        // get returning null means the name was never asked for; a cached empty Optional is
        // returned as is.
        if (known != null) return known;
        // Each resolution starts with a fresh visiting set and builds its own State, so no
        // resolution changes another.
        final State state = state(name, new LinkedHashSet<>());
        final Optional<Material> material = Optional.ofNullable(state == null ? null : state.material());
        resolved.put(name, material);
        return material;
    }

    /**
     * A world actor material needs a tint for its colour mask and a second tint for its second
     * texture colour; without them it can't be drawn.
     */
    public Optional<Material> worldActorMaterial(final String name, final BedrockActorTint tint, final BedrockActorTint secondTint) {
        // A material without a colour mask or second texture passes with null tints; for example,
        // colorMask true with a null tint gives empty.
        return material(name).filter(material -> (!material.colorMask() || tint != null)
                && (!material.secondTexture() || secondTint != null));
    }

    /**
     * Held items are flat meshes seen from both sides, so they are drawn without culling.
     */
    public Optional<Material> heldItemMaterial(final String name) {
        // Copies every flag of the resolved material except cull, which is forced to false.
        return material(name).map(material -> new Material(material.alphaTest, false, material.emissive,
                material.uvAnimation, material.masked, material.glint, material.depth, material.colorMask,
                material.alphaWrite, material.pattern, material.additive, material.blend, material.overlay,
                material.multitexture, material.secondTexture, material.multiplicativeTint));
    }

    /** Null for an unknown name or a parent cycle. */
    private State state(final String name, final Set<String> visiting) {
        final Entry entry = entries.get(name);
        // add returns false when the name is already on the current chain. For "a:b" and "b:a",
        // resolving a visits a, then b, then a again and gives null.
        if (entry == null || !visiting.add(name)) return null;
        final State state;
        if (entry.parent == null) {
            state = new State();
        } else {
            // The parent is resolved first, so this entry's changes are applied on top of
            // everything inherited.
            state = state(entry.parent, visiting);
            if (state == null) return null;
        }
        final JsonObject json = entry.json;
        // Defines and states go through the same replace, remove, add steps.
        change(json, "defines", state.defines);
        change(json, "states", state.states);
        // Scalar keys override the inherited value only when present; otherwise the parent's
        // value, or null, stays.
        if (json.has("depthFunc")) state.depthFunc = json.get("depthFunc").getAsString();
        if (json.has("blendSrc")) state.blendSrc = json.get("blendSrc").getAsString();
        if (json.has("blendDst")) state.blendDst = json.get("blendDst").getAsString();
        return state;
    }

    private static void change(final JsonObject json, final String key, final Set<String> values) {
        if (json.has(key)) {
            // A plain key replaces the inherited set before the "-" and "+" lists apply. For
            // example, "defines": ["X"] with "+defines": ["Y"] gives {X, Y}.
            values.clear();
            values.addAll(strings(json.get(key)));
        }
        // Removal runs before addition, so a value in both lists ends up present. For example,
        // parent {A, B} with "-defines": ["A"] and "+defines": ["C"] gives {B, C}.
        if (json.has("-" + key)) strings(json.get("-" + key)).forEach(values::remove);
        if (json.has("+" + key)) values.addAll(strings(json.get("+" + key)));
    }

    private static List<String> strings(final JsonElement element) {
        final List<String> result = new ArrayList<>();
        // A value that is not an array yields an empty list, so it changes nothing.
        if (element instanceof JsonArray array) array.forEach(value -> result.add(value.getAsString()));
        return result;
    }

    /**
     * parent is null when the entry key had no colon.
     */
    private record Entry(String parent, JsonObject json) {
    }

    private static final class State {
        /**
         * Linked sets keep first-seen order and ignore duplicate names.
         */
        private final Set<String> defines = new LinkedHashSet<>();
        private final Set<String> states = new LinkedHashSet<>();
        /**
         * null means no entry on the chain set the key.
         */
        private String depthFunc, blendSrc, blendDst;

        private Material material() {
            // A null depthFunc is switched as "", and it falls to the default along with any
            // unlisted name, giving LESS_THAN_OR_EQUAL as in BedrockActorDepth.DEFAULT.
            final CompareOp function = switch (depthFunc == null ? "" : depthFunc) {
                case "Always" -> CompareOp.ALWAYS_PASS;
                case "Equal" -> CompareOp.EQUAL;
                case "Less" -> CompareOp.LESS_THAN;
                case "Greater" -> CompareOp.GREATER_THAN;
                case "GreaterEqual" -> CompareOp.GREATER_THAN_OR_EQUAL;
                case "NotEqual" -> CompareOp.NOT_EQUAL;
                case "Never" -> CompareOp.NEVER_PASS;
                default -> CompareOp.LESS_THAN_OR_EQUAL;
            };
            // With the Blending state, a blendDst of "One" marks the material additive, and any
            // other blendDst, absent included, marks it blend. Without Blending, both are false.
            final boolean blending = states.contains("Blending");
            return new Material(
                    defines.contains("ALPHA_TEST"),
                    !states.contains("DisableCulling"),
                    defines.contains("USE_EMISSIVE"),
                    defines.contains("USE_UV_ANIM"),
                    defines.contains("MASKED_MULTITEXTURE"),
                    defines.contains("GLINT"),
                    new BedrockActorDepth(!states.contains("DisableDepthTest"), !states.contains("DisableDepthWrite"), function),
                    defines.contains("USE_COLOR_MASK"),
                    !states.contains("DisableAlphaWrite"),
                    defines.contains("PATTERN"),
                    blending && "One".equals(blendDst),
                    blending && !"One".equals(blendDst),
                    defines.contains("USE_OVERLAY"),
                    defines.contains("USE_MULTITEXTURE"),
                    defines.contains("COLOR_SECOND_TEXTURE"),
                    defines.contains("MULTIPLICATIVE_TINT")
            );
        }
    }

    /**
     * One resolved material: the shader flags and states the native actor pipelines are chosen by.
     */
    public record Material(
            boolean alphaTest, boolean cull, boolean emissive, boolean uvAnimation, boolean masked, boolean glint,
            BedrockActorDepth depth, boolean colorMask, boolean alphaWrite, boolean pattern, boolean additive,
            boolean blend, boolean overlay, boolean multitexture, boolean secondTexture, boolean multiplicativeTint
    ) {
        /** Bedrock's entity_alphatest: alpha-tested, both sides, with the hurt overlay. */
        public static final Material CUTOUT = new Material(true, false, false, false, false, false,
                BedrockActorDepth.DEFAULT, false, true, false, false, false, true, false, false, false);

        /**
         * How many texture bindings the material reads: the pattern atlas and the multitextures
         * sit at index 2, a mask, glint or tint texture at index 1.
         */
        public int textureCount() {
            // A material with a pattern or multitexture needs index 2, so three bindings. Glint
            // alone gives 2, and a plain material gives 1.
            if (pattern || multitexture) return 3;
            return masked || glint || multiplicativeTint ? 2 : 1;
        }

        /**
         * Copies every flag with emissive forced to false.
         */
        public Material withoutEmission() {
            return new Material(alphaTest, cull, false, uvAnimation, masked, glint, depth, colorMask, alphaWrite,
                    pattern, additive, blend, overlay, multitexture, secondTexture, multiplicativeTint);
        }
    }
}
