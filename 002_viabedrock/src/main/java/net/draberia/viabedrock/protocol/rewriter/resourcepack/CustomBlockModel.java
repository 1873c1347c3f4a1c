/*
 * Turns a Bedrock custom block component (NBT) into a CustomBlockVisual: a Java block model as
 * JSON, plus collision and selection boxes, light values and per-slot texture and render-method
 * maps. The core compile first resolves the geometry id and the material for each of the six
 * faces. It then builds the element list from a built-in full cube, a built-in cross or a
 * converted pack geometry. After that it rewrites the elements in a fixed order: culling, the
 * block transformation, lighting and back faces, removal of invisible faces, then bounds checks. A
 * Compiler instance shares one texture resolver and one geometry cache across calls. Transform
 * carries either the block's minecraft:transformation or a single bone's rotation, and
 * transformModel applies it.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockLighting;
import net.draberia.viabedrock.api.model.CustomBlockOffset;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.definition.BlockDefinitions;
import net.draberia.viabedrock.api.util.JsonUtil;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.converter.enums.RotationType;
import org.cube.converter.model.element.Cube;
import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.model.impl.java.JavaItemModel;
import org.cube.converter.util.element.Direction;

/**
 * Holds no instance state; every entry point is static, and the only per-use state lives in the
 * nested Compiler.
 */
public final class CustomBlockModel {

    private CustomBlockModel() {
    }

    /**
     * Builds a new CustomBlockTextures and a new Compiler on each call, so nothing converted here
     * is reused by later calls.
     */
    public static CustomBlockVisual compile(final ResourcePackStorage resourcePackStorage, final String identifier, final int javaState, final CompoundTag block) {
        return compile(resourcePackStorage, new CustomBlockTextures(resourcePackStorage), identifier, javaState, block);
    }

    /**
     * Reuses the caller's texture resolver, but the Compiler, and with it the geometry cache, is
     * discarded after this one block.
     */
    public static CustomBlockVisual compile(final ResourcePackStorage resourcePackStorage, final CustomBlockTextures textures, final String identifier, final int javaState,
                                            final CompoundTag block) {
        return new Compiler(resourcePackStorage, textures).compile(identifier, javaState, block);
    }

    /**
     * Returns null when any face has no usable material or texture, when a render method is
     * unknown, when ambient occlusion is out of range or when a custom geometry id is not in the
     * pack. Malformed geometry, such as coordinates out of bounds, duplicate or cyclic bones or an
     * unknown rotation axis, throws IllegalArgumentException instead.
     */
    private static CustomBlockVisual compile(final ResourcePackStorage resourcePackStorage, final CustomBlockTextures textures,
                                             final Map<BedrockGeometryModel, JsonObject> modelCache, final String identifier, final int javaState, final CompoundTag block) {
        final Tag rawGeometry = block.get("minecraft:geometry");
        // The geometry component may be a plain string or a compound with a string "identifier";
        // any other shape leaves the id empty.
        String geometry = rawGeometry instanceof StringTag tag ? tag.getValue() : rawGeometry instanceof CompoundTag compound && compound.get("identifier") instanceof StringTag tag ? tag.getValue() : "";
        final Map<String, CompoundTag> materials = new LinkedHashMap<>();
        final CompoundTag materialInstances = block.getCompoundTag("minecraft:material_instances");
        final CompoundTag mappings;
        if (materialInstances != null) {
            // Material definitions may sit under a "materials" compound or directly in
            // material_instances; entries that are not compounds are skipped.
            final CompoundTag definitions = materialInstances.get("materials") instanceof CompoundTag tag ? tag : materialInstances;
            for (Map.Entry<String, Tag> entry : definitions) {
                if (entry.getValue() instanceof CompoundTag material) {
                    materials.put(entry.getKey(), material);
                }
            }
            // The mappings compound maps a face name to a material slot name and overrides the
            // slot chosen by default in the face loop.
            mappings = materialInstances.getCompoundTag("mappings");
        } else {
            // Without material instances, textures come from the pack's block definition, looked
            // up without any state suffix; for example "ns:block[facing=north]" is looked up as
            // "ns:block".
            final String blockIdentifier = identifier.contains("[") ? identifier.substring(0, identifier.indexOf('[')) : identifier;
            final BlockDefinitions.BlockDefinition definition = resourcePackStorage.getBlocks().get(blockIdentifier);
            if (definition != null) {
                for (Map.Entry<String, String> entry : definition.textures().entrySet()) {
                    final CompoundTag material = new CompoundTag();
                    material.putString("texture", entry.getValue());
                    materials.put(entry.getKey(), material);
                }
            }
            mappings = null;
        }
        // Materials without a geometry default to the full block. With no materials at all, the
        // first face below finds no material and the method returns null.
        if (!materials.isEmpty() && geometry.isEmpty()) {
            geometry = "minecraft:geometry.full_block";
        }

        final Map<Direction, String> textureByFace = new LinkedHashMap<>();
        final Map<String, String> textureBySlot = new LinkedHashMap<>();
        final Map<String, String> methodBySlot = new LinkedHashMap<>();
        final Map<Direction, String> methodByFace = new LinkedHashMap<>();
        final Map<String, CustomBlockLighting> lightingByFace = new LinkedHashMap<>();
        final Map<String, Boolean> visibleByTexture = new LinkedHashMap<>();
        boolean opaque = true;
        boolean useAo = false;
        String renderMethod = "opaque";
        // Every face must resolve, since any failing face ends the whole compile with null.
        // Afterwards each map keyed by face or direction has an entry for all six faces.
        for (Direction direction : Direction.values()) {
            final String face = direction.name().toLowerCase(Locale.ROOT);
            // Slot precedence is the exact face name, then "side" for the four horizontal faces
            // only, then "*". For example, with materials "*" and "side", north uses "side" and up
            // uses "*".
            String slot = materials.containsKey(face) ? face : direction != Direction.UP && direction != Direction.DOWN && materials.containsKey("side") ? "side" : "*";
            // A mapping wins even when it names a slot that does not exist; the material lookup
            // then fails and the block is rejected.
            if (mappings != null && mappings.get(face) instanceof StringTag mapped) {
                slot = mapped.getValue();
            }
            final CompoundTag material = materials.get(slot);
            if (material == null || !(material.get("texture") instanceof StringTag texture)) {
                return null;
            }
            // pixelMethod folds the render-method variants into four pixel modes and returns null
            // for anything unknown, which rejects the block.
            final String materialRenderMethod = material.get("render_method") instanceof StringTag tag ? tag.getValue() : "opaque";
            final String faceRenderMethod = pixelMethod(materialRenderMethod);
            if (faceRenderMethod == null) {
                return null;
            }
            // A texture found in the pack is preferred. Otherwise it must map to a vanilla
            // texture, and if neither exists the block is rejected.
            final Content.LazyImage sourceTexture = textures.resolve(texture.getValue());
            final String vanillaTexture = sourceTexture == null ? CustomBlockResourceRewriter.vanillaTexture(texture.getValue()) : null;
            if (sourceTexture == null && vanillaTexture == null) {
                return null;
            }
            // The "*" slot is published under the name "all".
            final String rotatedSlot = slot.equals("*") ? "all" : slot;
            textureBySlot.put(rotatedSlot, texture.getValue());
            methodBySlot.put(rotatedSlot, faceRenderMethod);
            // Pack textures get a sprite name per Java state and slot, for example state 42, slot
            // "side" gives "viabedrock:block/custom/slot_42/side". Faces that share a slot
            // therefore share one sprite, while vanilla textures are referenced directly.
            textureByFace.put(direction, sourceTexture == null ? vanillaTexture : "viabedrock:block/custom/slot_" + javaState + "/" + rotatedSlot);
            // Visibility is keyed by sprite name, so faces that share a sprite share one entry;
            // omitInvisibleFaces reads it later.
            visibleByTexture.put(textureByFace.get(direction), textures.hasVisiblePixels(sourceTexture, faceRenderMethod));
            methodByFace.put(direction, materialRenderMethod);
            // Ambient occlusion defaults to 1 and must be finite and within 0 to 10, otherwise the
            // block is rejected.
            final float ambientOcclusion = material.get("ambient_occlusion") instanceof NumberTag tag ? tag.asFloat() : 1f;
            if (!Float.isFinite(ambientOcclusion) || ambientOcclusion < 0f || ambientOcclusion > 10f) {
                return null;
            }
            lightingByFace.put(face, new CustomBlockLighting(ambientOcclusion, faceDimming(material)));
            // The block counts as opaque only while every face is either opaque, or not blend and
            // reported by the texture resolver to have opaque pixels.
            opaque &= faceRenderMethod.equals("opaque") || !faceRenderMethod.equals("blend") && textures.hasOpaquePixels(sourceTexture);
            useAo |= ambientOcclusion != 0f;
            // The first non-opaque face replaces "opaque", and any blend face wins over everything
            // else. For example, faces opaque, alpha_test, blend, alpha_test give opaque, then
            // alpha_test, then blend, and blend stays.
            if (faceRenderMethod.equals("blend") || renderMethod.equals("opaque")) {
                renderMethod = faceRenderMethod;
            }
        }

        // The v1 full block, with or without the "minecraft:" prefix, is the legacy variant whose
        // down face fullCube rotates by 180 degrees.
        final boolean legacyFullCube = geometry.equals("minecraft:geometry.full_block_v1") || geometry.equals("geometry.full_block_v1");
        final boolean fullCube = legacyFullCube || geometry.equals("minecraft:geometry.full_block") || geometry.equals("geometry.full_block");
        final boolean plantCross = geometry.equals("minecraft:geometry.cross") || geometry.equals("geometry.cross");
        final JsonObject model;
        if (fullCube) {
            model = fullCube(textureByFace, legacyFullCube);
        } else if (plantCross) {
            model = cross(textureByFace);
        } else {
            final BedrockGeometryModel source = resourcePackStorage.getModels().blockModels().get(geometry);
            if (source == null) {
                return null;
            }
            // The cache is keyed by the identity of the storage's geometry object. Its entry was
            // built with the textures of the first block that used it, so it is deep-copied and
            // every texture key is re-pointed at this block's faces. Direction.valueOf requires
            // each key to be a face name.
            model = modelCache.computeIfAbsent(source, key -> geometry(key, textureByFace)).deepCopy();
            final JsonObject modelTextures = model.getAsJsonObject("textures");
            for (String boneName : List.copyOf(modelTextures.keySet())) {
                modelTextures.addProperty(boneName, textureByFace.get(Direction.valueOf(boneName.toUpperCase(Locale.ROOT))));
            }
        }
        // Faces whose raw render method folds to blend get an object texture with
        // force_translucent set in place of the plain sprite name.
        final JsonObject modelTextures = model.getAsJsonObject("textures");
        for (String boneName : List.copyOf(modelTextures.keySet())) {
            final String texture = modelTextures.get(boneName).getAsString();
            final Direction direction = Direction.valueOf(boneName.toUpperCase(Locale.ROOT));
            if (pixelMethod(methodByFace.get(direction)).equals("blend")) {
                final JsonObject object = new JsonObject();
                object.addProperty("sprite", texture);
                object.addProperty("force_translucent", true);
                modelTextures.add(boneName, object);
            }
        }
        // Added only after the loop above, because Direction.valueOf would throw on the key
        // "particle".
        modelTextures.addProperty("particle", textureByFace.get(Direction.NORTH));
        model.addProperty("ambientocclusion", useAo);
        // A missing transformation component leaves every number at its fallback, so scale is 1,
        // translation is 0 and rotation is zero.
        final Transform transform = new Transform(block.getCompoundTag("minecraft:transformation"));
        // Culling runs on the model before transformModel moves its elements, and receives the
        // transform together with the raw geometry tag.
        CustomBlockCullingCompiler.apply(resourcePackStorage, identifier, rawGeometry, fullCube, model, transform);
        // The order matters. Back faces are built from the already transformed bounds, invisible
        // faces are then dropped from both the originals and their back faces, and the bounds
        // check sees the final coordinates.
        transformModel(model, transform);
        applyFaceMaterials(model, lightingByFace, methodByFace);
        omitInvisibleFaces(model, visibleByTexture);
        markExtendedBounds(model);
        // Only an untransformed, fully opaque full cube counts as a visual full cube.
        final boolean visualFullCube = fullCube && opaque && transform.identity();
        // textureBySlot always has an entry here because all six faces resolved; the first one in
        // insertion order is reported. The model is key-sorted so equal models serialize to equal
        // strings. Light emission defaults to 0, and dampening defaults to 15, or 0 for the cross;
        // a numeric block_light_filter lightLevel overrides the dampening value.
        return new CustomBlockVisual(identifier, javaState, textureBySlot.values().iterator().next(), JsonUtil.sort(model, Comparator.naturalOrder()).toString(),
                renderMethod, boxes(block.getCompoundTag("minecraft:collision_box"), false, transform),
                boxes(block.getCompoundTag("minecraft:selection_box"), true, transform), visualFullCube, byteLight(block, "minecraft:light_emission", "emission", 0),
                light(block, "minecraft:block_light_filter", "lightLevel", byteLight(block, "minecraft:light_dampening", "lightLevel", plantCross ? 0 : 15)),
                textureBySlot, methodBySlot, CustomBlockOffset.fromComponent(block.getCompoundTag("minecraft:random_offset")));
    }

    /**
     * Property set on elements that reach outside -16 to 32 on any axis.
     */
    public static final String EXTENDED_BOUNDS = "viabedrock_extended_bounds";
    /**
     * Largest absolute element coordinate accepted by markExtendedBounds before it throws.
     */
    public static final float MAX_COORDINATE = 1024f;
    /**
     * Property on an element rotation that holds the full 3x3 matrix, row-major, when the Euler
     * angles beside it are only an orthonormalized approximation.
     */
    public static final String LINEAR_TRANSFORM = "viabedrock_transform";

    /**
     * Throws on any coordinate that is non-finite or beyond ±1024, and marks any element with a
     * coordinate below -16 or above 32. For example, x = -20 or 40 is marked, while 1100 throws.
     */
    private static void markExtendedBounds(final JsonObject model) {
        for (JsonElement value : model.getAsJsonArray("elements")) {
            final JsonObject element = value.getAsJsonObject();
            boolean extended = false;
            for (String coordinates : List.of("from", "to")) {
                for (JsonElement coordinate : element.getAsJsonArray(coordinates)) {
                    final double number = coordinate.getAsDouble();
                    if (!Double.isFinite(number) || Math.abs(number) > MAX_COORDINATE) {
                        throw new IllegalArgumentException("Custom block geometry exceeds supported bounds");
                    }
                    extended |= number < -16d || number > 32f;
                }
            }
            if (extended) {
                element.addProperty(EXTENDED_BOUNDS, true);
            }
        }
    }

    /**
     * Resolves each face texture to a sprite name: "#name" reads the model's textures entry, which
     * may be a string or a {sprite} object, and anything else is taken literally. Faces whose
     * sprite is recorded as invisible are removed, sprites with no entry count as visible, and
     * elements left without faces are dropped.
     */
    private static void omitInvisibleFaces(final JsonObject model, final Map<String, Boolean> visibleByTexture) {
        final JsonObject textures = model.getAsJsonObject("textures");
        final JsonArray elements = new JsonArray();
        for (JsonElement value : model.getAsJsonArray("elements")) {
            final JsonObject element = value.getAsJsonObject();
            final JsonObject faces = element.getAsJsonObject("faces");
            for (String key : List.copyOf(faces.keySet())) {
                final String texture = faces.getAsJsonObject(key).get("texture").getAsString();
                final JsonElement reference = texture.startsWith("#") ? textures.get(texture.substring(1)) : new JsonPrimitive(texture);
                final String sprite = reference instanceof JsonObject object ? object.get("sprite").getAsString() : reference.getAsString();
                if (!visibleByTexture.getOrDefault(sprite, true)) {
                    faces.remove(key);
                }
            }
            if (!faces.isEmpty()) {
                elements.add(element);
            }
        }
        model.add("elements", elements);
    }

    /**
     * For a face on an element that is flat along that face's axis and whose raw render method is
     * double-sided, adds the opposite face with mirrored UVs. It does this only if the element was
     * not originally authored with that opposite face, which avoids duplicates even after the
     * shaded/unshaded split. For example, from [0,0,8] to [16,16,8] with a double_sided north face
     * gains a south face.
     */
    private static void addPlaneBackFaces(final JsonObject element, final Map<Direction, String> methodByFace, final Set<String> authoredFaces) {
        final double[] min = point(element.getAsJsonArray("from"));
        final double[] max = point(element.getAsJsonArray("to"));
        final JsonObject faces = element.getAsJsonObject("faces");
        // The key set is copied because faces are added while iterating.
        for (String key : List.copyOf(faces.keySet())) {
            final Direction direction = Direction.valueOf(key.toUpperCase(Locale.ROOT));
            final int axis = axis(direction);
            if (min[axis] != max[axis] || !doubleSided(methodByFace.get(direction))) {
                continue;
            }
            final String opposite = opposite(direction);
            if (!authoredFaces.contains(opposite)) {
                faces.add(opposite, backFace(faces.getAsJsonObject(key), direction, min, max));
            }
        }
    }

    /**
     * For a double-sided face on an element with thickness along that axis, makes a separate flat
     * copy at the face's plane that carries only the opposite face, keeping the element's
     * rotation. For example, a 0 to 16 cube with a double_sided east face yields a copy with x
     * from 16 to 16 and a single west face.
     */
    private static List<JsonObject> volumeBackFaces(final JsonObject element, final Map<Direction, String> methodByFace) {
        final double[] min = point(element.getAsJsonArray("from"));
        final double[] max = point(element.getAsJsonArray("to"));
        final List<JsonObject> backFaces = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject("faces").entrySet()) {
            final Direction direction = Direction.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
            final int axis = axis(direction);
            if (min[axis] == max[axis] || !doubleSided(methodByFace.get(direction))) {
                continue;
            }
            final JsonObject backFace = element.deepCopy();
            final double plane = positive(direction) ? max[axis] : min[axis];
            backFace.getAsJsonArray("from").set(axis, new JsonPrimitive(plane));
            backFace.getAsJsonArray("to").set(axis, new JsonPrimitive(plane));
            final JsonObject faces = new JsonObject();
            faces.add(opposite(direction), backFace(entry.getValue().getAsJsonObject(), direction, min, max));
            backFace.add("faces", faces);
            backFaces.add(backFace);
        }
        return backFaces;
    }

    /**
     * Mirrors the face by swapping u1 and u2, or v1 and v2 for up and down faces, after filling in
     * a default UV if none exists, and negates any rotation modulo 360. For example, north uv
     * [0,0,16,8] becomes [16,0,0,8], and rotation 90 becomes 270.
     */
    private static JsonObject backFace(final JsonObject source, final Direction direction, final double[] min, final double[] max) {
        final JsonObject face = source.deepCopy();
        if (!face.has("uv")) {
            face.add("uv", defaultUv(direction, min, max));
        }
        final JsonArray uv = face.getAsJsonArray("uv");
        final int u = axis(direction) == 1 ? 1 : 0;
        final JsonElement start = uv.get(u);
        uv.set(u, uv.get(u + 2));
        uv.set(u + 2, start);
        if (face.has("rotation")) {
            face.addProperty("rotation", (360 - face.get("rotation").getAsInt()) % 360);
        }
        return face;
    }

    /**
     * Derives the UV rectangle a face covers on the 16-unit grid from the element bounds. For
     * example, a north face of an element from x 2 to 6 and y 0 to 4 gives [10,12,14,16].
     */
    private static JsonArray defaultUv(final Direction direction, final double[] min, final double[] max) {
        return switch (direction) {
            case DOWN -> vector(min[0], 16d - max[2], max[0], 16d - min[2]);
            case UP -> vector(min[0], min[2], max[0], max[2]);
            case NORTH -> vector(16d - max[0], 16d - max[1], 16d - min[0], 16d - min[1]);
            case SOUTH -> vector(min[0], 16d - max[1], max[0], 16d - min[1]);
            case WEST -> vector(min[2], 16d - max[1], max[2], 16d - min[1]);
            case EAST -> vector(16d - max[2], 16d - max[1], 16d - min[2], 16d - min[1]);
        };
    }

    /**
     * Index into from/to arrays: 0 is x, 1 is y and 2 is z.
     */
    private static int axis(final Direction direction) {
        return switch (direction) {
            case UP, DOWN -> 1;
            case NORTH, SOUTH -> 2;
            case EAST, WEST -> 0;
        };
    }

    /**
     * True for faces whose outward normal points along +x, +y or +z.
     */
    private static boolean positive(final Direction direction) {
        return direction == Direction.EAST || direction == Direction.UP || direction == Direction.SOUTH;
    }

    private static String opposite(final Direction direction) {
        return switch (direction) {
            case UP -> "down";
            case DOWN -> "up";
            case NORTH -> "south";
            case SOUTH -> "north";
            case EAST -> "west";
            case WEST -> "east";
        };
    }

    /**
     * Bit 0 of packed_bools takes precedence when present. Otherwise a numeric face_dimming of 0
     * turns dimming off, and a missing value leaves it on.
     */
    static boolean faceDimming(final CompoundTag material) {
        if (material.get("packed_bools") instanceof NumberTag tag) {
            return (tag.asInt() & 1) != 0;
        }
        return !(material.get("face_dimming") instanceof NumberTag tag) || tag.asInt() != 0;
    }

    /**
     * Folds the render-method variants into the four pixel modes used for textures and
     * translucency. double_sided counts as opaque here, which is why doubleSided takes the raw
     * method instead.
     */
    static String pixelMethod(final String renderMethod) {
        return switch (renderMethod) {
            case "double_sided", "opaque" -> "opaque";
            case "alpha_test", "alpha_test_to_opaque" -> "alpha_test";
            case "alpha_test_single_sided", "alpha_test_single_sided_to_opaque" -> "alpha_test_single_sided";
            case "blend", "blend_to_opaque" -> "blend";
            default -> null;
        };
    }

    /**
     * Expects the raw render method; only these three produce back faces.
     */
    static boolean doubleSided(final String renderMethod) {
        return renderMethod.equals("double_sided") || renderMethod.equals("alpha_test") || renderMethod.equals("alpha_test_to_opaque");
    }

    /**
     * Attaches each face's lighting JSON, then splits every element into a shaded copy for faces
     * with dimming on and an unshaded copy for faces with dimming off. The unshaded copy gets
     * shade_direction_override "up". Each copy is followed by its own back faces. Face keys must
     * be lowercase face names, since lightingByFace has exactly those six keys.
     */
    private static void applyFaceMaterials(final JsonObject model, final Map<String, CustomBlockLighting> lightingByFace, final Map<Direction, String> methodByFace) {
        final JsonArray elements = new JsonArray();
        for (JsonElement value : model.getAsJsonArray("elements")) {
            final JsonObject element = value.getAsJsonObject();
            // Captured before the split so addPlaneBackFaces sees faces authored on either half.
            final Set<String> authoredFaces = Set.copyOf(element.getAsJsonObject("faces").keySet());
            final JsonObject shadedFaces = new JsonObject();
            final JsonObject unshadedFaces = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject("faces").entrySet()) {
                final CustomBlockLighting lighting = lightingByFace.get(entry.getKey());
                entry.getValue().getAsJsonObject().add("viabedrock_lighting", lighting.json());
                (lighting.faceDimming() ? shadedFaces : unshadedFaces).add(entry.getKey(), entry.getValue());
            }
            if (!shadedFaces.isEmpty()) {
                element.add("faces", shadedFaces);
                final List<JsonObject> backFaces = volumeBackFaces(element, methodByFace);
                addPlaneBackFaces(element, methodByFace, authoredFaces);
                elements.add(element);
                backFaces.forEach(elements::add);
            }
            if (!unshadedFaces.isEmpty()) {
                // Copied after the shaded pass has replaced element's faces; its faces are
                // replaced again at once, so only the shared properties carry over.
                final JsonObject subsystemElement = element.deepCopy();
                subsystemElement.add("faces", unshadedFaces);
                subsystemElement.addProperty("shade_direction_override", "up");
                final List<JsonObject> backFaces = volumeBackFaces(subsystemElement, methodByFace);
                addPlaneBackFaces(subsystemElement, methodByFace, authoredFaces);
                elements.add(subsystemElement);
                backFaces.forEach(elements::add);
            }
        }
        model.add("elements", elements);
    }

    /**
     * A missing section gives the fallback, but a present section without a ByteTag under key
     * gives 0. Values are clamped to 0 to 15, so emission 20 becomes 15.
     */
    private static int byteLight(final CompoundTag block, final String section, final String key, final int fallback) {
        if (!(block.get(section) instanceof CompoundTag tag)) {
            return fallback;
        }
        return tag.get(key) instanceof ByteTag value ? Math.clamp(value.asInt(), 0, 15) : 0;
    }

    /**
     * Unlike byteLight, accepts any numeric tag and falls back when the key is missing.
     */
    private static int light(final CompoundTag block, final String section, final String key, final int fallback) {
        final CompoundTag tag = block.getCompoundTag(section);
        if (tag == null || !(tag.get(key) instanceof NumberTag number)) {
            return fallback;
        }
        return Math.max(0, Math.min(15, number.asInt()));
    }

    /**
     * Converts a pack geometry into Java model JSON with this cube converter library. Bones are
     * cloned with each cube grown by its inflate value, the converter's item scaling is undone,
     * and each element is tagged with its bone name and cube key. Every bone's elements are then
     * rotated by that bone and each of its ancestors.
     */
    private static JsonObject geometry(final BedrockGeometryModel source, final Map<Direction, String> textures) {
        final BedrockGeometryModel model = new BedrockGeometryModel(source.getIdentifier(), source.getTextureSize());
        final Map<String, Parent> bones = new LinkedHashMap<>();
        for (Parent parent : source.getParents()) {
            // The map keeps the original bones by name for the parent walk below; a repeated name
            // throws.
            if (bones.putIfAbsent(parent.getName(), parent) != null) {
                throw new IllegalArgumentException("Duplicate geometry bone");
            }
            final Parent copy = parent.clone();
            // Grow each cube by its inflate value on every axis.
            copy.getCubes().values().forEach(cube -> cube.getSize().set(cube.getSize().add(cube.getInflate(), cube.getInflate(), cube.getInflate())));
            model.getParents().add(copy);
        }
        final JavaItemModel item = model.toJavaItemModel(textures, RotationType.POST_1_21_11);
        final JsonObject modelJson = item.compile();
        // Read before undoItemFit, which removes "groups".
        final JsonArray groups = modelJson.getAsJsonArray("groups");
        undoItemFit(modelJson, item.getScale());
        final JsonArray elements = modelJson.getAsJsonArray("elements");
        int groupIndex = 0;
        for (Parent parent : item.getParents()) {
            final JsonObject element = new JsonObject();
            final JsonArray evaluatedElements = new JsonArray();
            // Group order is taken to follow item.getParents(), and each group's children are
            // indexes into the elements array.
            final JsonArray group = groups.get(groupIndex++).getAsJsonObject().getAsJsonArray("children");
            int evaluatedIndex = 0;
            for (Map.Entry<Integer, Cube> cube : parent.getCubes().entrySet()) {
                // Cubes with no non-null UV entry are skipped without advancing evaluatedIndex, so
                // the group's children are matched only against cubes that have at least one UV
                // face.
                if (cube.getValue().getUvMap().getUvMap().values().stream().noneMatch(Objects::nonNull)) {
                    continue;
                }
                final JsonObject evaluated = elements.get(group.get(evaluatedIndex++).getAsInt()).getAsJsonObject();
                evaluated.addProperty("viabedrock_bone", parent.getName());
                evaluated.addProperty("viabedrock_cube", cube.getKey());
                evaluatedElements.add(evaluated);
            }
            // The wrapper holds the same JsonObject instances as modelJson, so transforming it
            // changes the returned model.
            element.add("elements", evaluatedElements);

            // Apply the rotation of the bone and each of its ancestors to the bone's elements.
            final HashSet<String> seen = new HashSet<>();
            // Walks child to root by parent name. A name that is not a known bone ends the walk,
            // and a name seen twice throws.
            Parent bone = bones.get(parent.getName());
            while (bone != null) {
                if (!seen.add(bone.getName())) {
                    throw new IllegalArgumentException("Cyclic geometry bone hierarchy");
                }
                if (!bone.getRotation().isZero()) {
                    transformModel(element, new Transform(bone));
                }
                if (bone.getParent() == null || bone.getParent().isEmpty()) {
                    break;
                }
                bone = bones.get(bone.getParent());
            }
        }
        return modelJson;
    }

    /**
     * One 0 to 16 element whose six faces reference textures named after the lowercase directions;
     * legacy orientation rotates only the down face by 180.
     */
    private static JsonObject fullCube(final Map<Direction, String> textureByFace, final boolean legacyOrientation) {
        final JsonObject model = new JsonObject();
        final JsonObject textures = new JsonObject();
        for (Map.Entry<Direction, String> face : textureByFace.entrySet()) {
            textures.addProperty(face.getKey().name().toLowerCase(Locale.ROOT), face.getValue());
        }
        model.add("textures", textures);
        final JsonObject element = new JsonObject();
        element.add("from", vector(0d, 0d, 0d));
        element.add("to", vector(16d, 16d, 16d));
        final JsonObject faces = new JsonObject();
        for (String name : List.of("down", "up", "north", "south", "west", "east")) {
            final JsonObject face = new JsonObject();
            face.addProperty("texture", "#" + name);
            if (legacyOrientation && name.equals("down")) {
                face.addProperty("rotation", 180);
            }
            faces.add(name, face);
        }
        element.add("faces", faces);
        final JsonArray elements = new JsonArray();
        elements.add(element);
        model.add("elements", elements);
        return model;
    }

    /**
     * Two planes crossing at the block centre, each rotated 45 degrees about y. The half length
     * 7.2√2 projects onto each horizontal axis as 7.2, so their ends land at 8 ± 7.2, that is 0.8
     * and 15.2. Both planes use the north texture, and the first plane's UV is mirrored
     * horizontally.
     */
    private static JsonObject cross(final Map<Direction, String> textureByFace) {
        final JsonObject model = new JsonObject();
        final JsonObject textures = new JsonObject();
        textures.addProperty("north", textureByFace.get(Direction.NORTH));
        model.add("textures", textures);
        final JsonArray elements = new JsonArray();
        for (int plane = 0; plane < 2; plane++) {
            final JsonObject element = new JsonObject();
            final double half = 7.2d * Math.sqrt(2d);
            element.add("from", plane == 0 ? vector(8d - half, 0d, 8d) : vector(8d, 0d, 8d - half));
            element.add("to", plane == 0 ? vector(8d + half, 16d, 8d) : vector(8d, 16d, 8d + half));
            final JsonObject rotation = new JsonObject();
            rotation.add("origin", vector(8d, 8d, 8d));
            rotation.addProperty("axis", "y");
            rotation.addProperty("angle", 45);
            element.add("rotation", rotation);
            final JsonObject faces = new JsonObject();
            for (String name : plane == 0 ? List.of("north", "south") : List.of("west", "east")) {
                final JsonObject face = new JsonObject();
                face.add("uv", plane == 0 ? vector(16d, 0d, 0d, 16d) : vector(0d, 0d, 16d, 16d));
                face.addProperty("texture", "#north");
                faces.add(name, face);
            }
            element.add("faces", faces);
            element.addProperty("viabedrock_bone", "cross");
            element.addProperty("viabedrock_cube", plane);
            elements.add(element);
        }
        model.add("elements", elements);
        return model;
    }

    /**
     * Reverses the converter's item scaling: x and z are scaled about 8, y about 0. For example,
     * with scale 2, x = 4 becomes 0 and y = 4 becomes 8. Element names and groups are removed.
     */
    private static void undoItemFit(final JsonObject model, final double scale) {
        for (JsonElement value : model.getAsJsonArray("elements")) {
            final JsonObject element = value.getAsJsonObject();
            element.remove("name");
            for (String key : List.of("from", "to")) {
                final double[] point = point(element.getAsJsonArray(key));
                element.add(key, vector((point[0] - 8d) * scale + 8d, point[1] * scale, (point[2] - 8d) * scale + 8d));
            }
            if (element.get("rotation") instanceof JsonObject rotation) {
                final double[] origin = point(rotation.getAsJsonArray("origin"));
                rotation.add("origin", vector((origin[0] - 8d) * scale + 8d, origin[1] * scale, (origin[2] - 8d) * scale + 8d));
            }
        }
        model.remove("groups");
    }

    /**
     * Rebuilds each element as center ± half extent, with its rotation written as Euler x/y/z
     * about the new center. Because rotation() reads that same form back, the method can run
     * repeatedly, once per bone in the chain and then for the block transformation. The element's
     * own rotation is read from a LINEAR_TRANSFORM matrix, from axis/angle or from Euler x/y/z.
     */
    static void transformModel(final JsonObject model, final Transform transform) {
        for (JsonElement value : model.getAsJsonArray("elements")) {
            final JsonObject element = value.getAsJsonObject();
            final double[] from = point(element.getAsJsonArray("from"));
            final double[] to = point(element.getAsJsonArray("to"));
            final double[] center = {(from[0] + to[0]) / 2d, (from[1] + to[1]) / 2d, (from[2] + to[2]) / 2d};
            double[][] elementRotation = rotation(0d, 0d, 0d);
            if (element.get("rotation") instanceof JsonObject rotation) {
                if (rotation.get(LINEAR_TRANSFORM) instanceof JsonArray values) {
                    elementRotation = matrix(values);
                } else if (rotation.has("axis")) {
                    final double angle = rotation.get("angle").getAsDouble();
                    elementRotation = switch (rotation.get("axis").getAsString()) {
                        case "x" -> rotation(angle, 0d, 0d);
                        case "y" -> rotation(0d, angle, 0d);
                        case "z" -> rotation(0d, 0d, angle);
                        default -> throw new IllegalArgumentException("Unknown model rotation axis");
                    };
                } else {
                    elementRotation = rotation(number(rotation, "x", 0d), number(rotation, "y", 0d), number(rotation, "z", 0d));
                }
                final double[] origin = point(rotation.getAsJsonArray("origin"));
                // Rotating the center about the old origin puts it where the rotated element
                // really sits, so the new origin can be the center itself.
                final double[] local = {center[0] - origin[0], center[1] - origin[1], center[2] - origin[2]};
                final double[] rotated = apply(elementRotation, local);
                for (int i = 0; i < 3; i++) {
                    center[i] = origin[i] + rotated[i];
                }
            }
            final double[] mappedCenter = transform.point(center);
            final double[] mappedScale = {(to[0] - from[0]) * transform.scale[0] / 2d, (to[1] - from[1]) * transform.scale[1] / 2d, (to[2] - from[2]) * transform.scale[2] / 2d};
            double[][] mappedRotation = elementRotation;
            // Scaling per axis is only valid when scale commutes with the element rotation.
            // Otherwise the scale is folded into the matrix and each column length becomes that
            // local axis's scale. For example, a 90 degree z rotation with scale (2,1,1) leaves
            // local x at 1 and doubles local y.
            if (!transform.uniformScale() && !identity(elementRotation) || !orthonormal(elementRotation)) {
                mappedRotation = multiply(diagonal(transform.scale), elementRotation);
                for (int axis = 0; axis < 3; axis++) {
                    final double length = Math.sqrt(mappedRotation[0][axis] * mappedRotation[0][axis] + mappedRotation[1][axis] * mappedRotation[1][axis] + mappedRotation[2][axis] * mappedRotation[2][axis]);
                    if (!(length > 0.000000000001d) || transform.scale[axis] <= 0d) {
                        throw new IllegalArgumentException("A cube with a nonpositive scale has no Java element");
                    }
                    mappedScale[axis] = (to[axis] - from[axis]) * length / 2d;
                    for (int row = 0; row < 3; row++) {
                        mappedRotation[row][axis] /= length;
                    }
                }
            }
            element.add("from", vector(
                    mappedCenter[0] - mappedScale[0], mappedCenter[1] - mappedScale[1], mappedCenter[2] - mappedScale[2]));
            element.add("to", vector(
                    mappedCenter[0] + mappedScale[0], mappedCenter[1] + mappedScale[1], mappedCenter[2] + mappedScale[2]));

            // The folded matrix may be sheared, so the combined matrix is orthonormalized when
            // needed before it is turned into angles.
            final double[][] combinedRotation = multiply(transform.rotation, mappedRotation);
            final double[][] javaRotation = orthonormal(combinedRotation) ? combinedRotation : orthonormalize(combinedRotation);
            final JsonObject transformedRotation = new JsonObject();
            transformedRotation.add("origin", vector(mappedCenter));
            // Inverts rotation(): m[2][0] = -sin y gives y, atan2(m21, m22) gives x and atan2(m10,
            // m00) gives z. When cos y is near 0, x is fixed at 0 and z is taken from m01 and m11.
            final double pitch = Math.asin(Math.max(-1d, Math.min(1d, -javaRotation[2][0])));
            final double roll = Math.abs(Math.cos(pitch)) > 0.00000001d ? Math.atan2(javaRotation[2][1], javaRotation[2][2]) : 0d;
            final double yaw = Math.abs(Math.cos(pitch)) > 0.00000001d ? Math.atan2(javaRotation[1][0], javaRotation[0][0]) : Math.atan2(-javaRotation[0][1], javaRotation[1][1]);
            transformedRotation.addProperty("x", Math.toDegrees(roll));
            transformedRotation.addProperty("y", Math.toDegrees(pitch));
            transformedRotation.addProperty("z", Math.toDegrees(yaw));
            // A reference comparison: the arrays differ only when orthonormalize ran, and then the
            // exact combined matrix is kept with near-zero entries snapped to 0.
            if (javaRotation != combinedRotation) {
                final JsonArray values = new JsonArray();
                for (double[] row : combinedRotation) {
                    for (double column : row) {
                        values.add(Math.abs(column) < 1.0E-10d ? 0d : column);
                    }
                }
                transformedRotation.add(LINEAR_TRANSFORM, values);
            }
            element.add("rotation", transformedRotation);
        }
    }

    /**
     * A missing component gives one full 0 to 1 box. A selection that does not decode gives no
     * boxes, and collision decoding is left entirely to NativeBlockCollision.
     */
    private static List<CustomBlockVisual.Box> boxes(final CompoundTag block, final boolean selection, final Transform transform) {
        if (block == null) {
            return List.of(new CustomBlockVisual.Box(0d, 0d, 0d, 1d, 1d, 1d));
        }
        if (selection) {
            final CustomBlockVisual.Box selectionBox = NativeBlockSelection.decode(block);
            return selectionBox == null ? List.of() : List.of(transform.physical.box(selectionBox));
        }
        return NativeBlockCollision.decode(block, transform.physical);
    }

    /**
     * Returns the fallback for a null component or a non-numeric tag, which is how an absent
     * transformation becomes the identity.
     */
    private static double number(final CompoundTag component, final String key, final double fallback) {
        if (component == null || !(component.get(key) instanceof NumberTag tag)) {
            return fallback;
        }
        return tag.asDouble();
    }

    private static double number(final JsonObject object, final String key, final double fallback) {
        return object.has(key) ? object.get(key).getAsDouble() : fallback;
    }

    /**
     * Reads only the first three entries as x, y and z.
     */
    private static double[] point(final JsonArray values) {
        return new double[]{values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble()};
    }

    /**
     * Snaps magnitudes below 1e-10 to 0, so noise such as cos(90°) ≈ 6e-17 is not serialized.
     */
    private static JsonArray vector(final double... values) {
        final JsonArray array = new JsonArray();
        for (double value : values) {
            array.add(Math.abs(value) < 1.0E-10d ? 0d : value);
        }
        return array;
    }

    /**
     * Takes degrees. Applied to a column vector, the X rotation acts first, then Y, then Z.
     */
    private static double[][] rotation(final double xDegrees, final double yDegrees, final double zDegrees) {
        final double x = Math.toRadians(xDegrees);
        final double y = Math.toRadians(yDegrees);
        final double z = Math.toRadians(zDegrees);
        final double cx = Math.cos(x);
        final double sx = Math.sin(x);
        final double cy = Math.cos(y);
        final double sy = Math.sin(y);
        final double cz = Math.cos(z);
        final double sz = Math.sin(z);

        // Product of the Z, Y and X rotations, in that order.
        return new double[][]{
                {cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx},
                {sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx},
                {-sy, cy * sx, cy * cx}
        };
    }

    /**
     * Checks each pair of columns, including a column with itself, against the identity within
     * 1e-8.
     */
    private static boolean orthonormal(final double[][] matrix) {
        for (int column = 0; column < 3; column++) {
            for (int other = column; other < 3; other++) {
                final double dot = matrix[0][column] * matrix[0][other]
                                           + matrix[1][column] * matrix[1][other]
                                           + matrix[2][column] * matrix[2][other];
                if (Math.abs(dot - (column == other ? 1d : 0d)) > 0.00000001d) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs Gram-Schmidt on the columns in x, y, z order and throws when a column collapses. The
     * third column is negated on a negative determinant so the result is a proper rotation, which
     * the Euler angles can express, rather than a reflection.
     */
    private static double[][] orthonormalize(final double[][] matrix) {
        final double[][] result = new double[3][3];
        for (int column = 0; column < 3; column++) {
            final double[] vector = {matrix[0][column], matrix[1][column], matrix[2][column]};
            for (int axis = 0; axis < column; axis++) {
                final double projection = vector[0] * result[0][axis] + vector[1] * result[1][axis] + vector[2] * result[2][axis];
                for (int row = 0; row < 3; row++) {
                    vector[row] -= projection * result[row][axis];
                }
            }
            final double length = Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
            if (!(length > 0.000000000001d)) {
                throw new IllegalArgumentException("A degenerate cube has no Java element");
            }
            for (int row = 0; row < 3; row++) {
                result[row][column] = vector[row] / length;
            }
        }
        if (determinant(result) < 0d) {
            for (int row = 0; row < 3; row++) {
                result[row][2] = -result[row][2];
            }
        }
        return result;
    }

    /**
     * Cofactor expansion along the first row.
     */
    private static double determinant(final double[][] matrix) {
        return matrix[0][0] * (matrix[1][1] * matrix[2][2] - matrix[1][2] * matrix[2][1])
                       - matrix[0][1] * (matrix[1][0] * matrix[2][2] - matrix[1][2] * matrix[2][0])
                       + matrix[0][2] * (matrix[1][0] * matrix[2][1] - matrix[1][1] * matrix[2][0]);
    }

    /**
     * Reads the row-major layout written by transformModel: row = index / 3 and column = index %
     * 3.
     */
    private static double[][] matrix(final JsonArray values) {
        if (values.size() != 9) {
            throw new IllegalArgumentException("Expected a 3x3 element transform");
        }
        final double[][] result = new double[3][3];
        for (int index = 0; index < 9; index++) {
            result[index / 3][index % 3] = values.get(index).getAsDouble();
        }
        return result;
    }

    /**
     * Uses a tighter tolerance (1e-12) than orthonormal.
     */
    private static boolean identity(final double[][] rotation) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (Math.abs(rotation[row][column] - (row == column ? 1d : 0d)) > 0.000000000001d) {
                    return false;
                }
            }
        }
        return true;
    }

    private static double[][] diagonal(final double[] values) {
        return new double[][]{{values[0], 0d, 0d}, {0d, values[1], 0d}, {0d, 0d, values[2]}};
    }

    /**
     * Returns left × right, so right is applied to a vector first.
     */
    private static double[][] multiply(final double[][] left, final double[][] right) {
        final double[][] result = new double[3][3];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                for (int sum = 0; sum < 3; sum++) {
                    result[row][column] += left[row][sum] * right[sum][column];
                }
            }
        }
        return result;
    }

    private static double[] apply(final double[][] matrix, final double[] vector) {
        final double[] result = new double[3];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                result[row] += matrix[row][column] * vector[column];
            }
        }
        return result;
    }

    /**
     * Reuses one texture resolver and one geometry cache across many blocks, so each geometry
     * object is converted once. IdentityHashMap is unsynchronized.
     */
    public static final class Compiler {
        private final ResourcePackStorage resourcePackStorage;
        private final CustomBlockTextures textures;
        /**
         * Values are templates built with the first caller's textures; compile deep-copies an
         * entry before changing it.
         */
        private final Map<BedrockGeometryModel, JsonObject> modelCache = new IdentityHashMap<>();

        public Compiler(final ResourcePackStorage resourcePackStorage, final CustomBlockTextures textures) {
            this.resourcePackStorage = resourcePackStorage;
            this.textures = textures;
        }

        public CustomBlockVisual compile(final String identifier, final int javaState, final CompoundTag block) {
            return CustomBlockModel.compile(this.resourcePackStorage, this.textures, this.modelCache, identifier, javaState, block);
        }
    }

    /**
     * Works in 16-unit model space. point scales about scalePivot, rotates about rotationPivot and
     * then translates.
     */
    static final class Transform {
        /**
         * Kept for the collision and selection boxes.
         */
        private final NativeBlockTransform physical;
        private final double[] scale;
        private final double[] translation;
        private final double[] rotationPivot;
        private final double[] scalePivot;
        private final double[][] rotation;

        Transform(final CompoundTag component) {
            this.physical = new NativeBlockTransform(component);
            this.scale = new double[]{number(component, "SX", 1d), number(component, "SY", 1d), number(component, "SZ", 1d)};
            // Component values are in blocks, so TX = 0.5 becomes 8 model units.
            this.translation = new double[]{number(component, "TX", 0d) * 16d, number(component, "TY", 0d) * 16d, number(component, "TZ", 0d) * 16d};
            // Pivots are offsets from the block centre; RXP = 0.25 puts the x pivot at 12.
            this.rotationPivot = new double[]{8d + number(component, "RXP", 0d) * 16d, 8d + number(component, "RYP", 0d) * 16d, 8d + number(component, "RZP", 0d) * 16d};
            this.scalePivot = new double[]{8d + number(component, "SXP", 0d) * 16d, 8d + number(component, "SYP", 0d) * 16d, 8d + number(component, "SZP", 0d) * 16d};
            // Each unit of RX, RY and RZ is 90 degrees, with x and y negated. For example, RY = 1
            // gives -90 degrees about y.
            this.rotation = rotation(-number(component, "RX", 0d) * 90d, -number(component, "RY", 0d) * 90d, number(component, "RZ", 0d) * 90d);
        }

        Transform(final Parent bone) {
            this.physical = new NativeBlockTransform(null);
            this.scale = new double[]{1d, 1d, 1d};
            this.translation = new double[]{0d, 0d, 0d};
            // The pivot is mirrored on x around 8 and shifted by 8 on z, so pivot (0,0,0) becomes
            // (8,0,8).
            this.rotationPivot = new double[]{8f - bone.getPivot().getX(), bone.getPivot().getY(), 8f + bone.getPivot().getZ()};
            this.scalePivot = new double[]{0d, 0d, 0d};
            this.rotation = rotation(-bone.getRotation().getX(), -bone.getRotation().getY(), bone.getRotation().getZ());
        }

        /**
         * For example, with only TX = 0.5 set, (8,8,8) maps to (16,8,8).
         */
        double[] point(final double[] input) {
            final double[] vector = new double[3];
            for (int axis = 0; axis < 3; axis++) {
                vector[axis] = (input[axis] - this.scalePivot[axis]) * this.scale[axis] + this.scalePivot[axis] - this.rotationPivot[axis];
            }
            final double[] rotated = CustomBlockModel.apply(this.rotation, vector);
            for (int axis = 0; axis < 3; axis++) {
                rotated[axis] += this.rotationPivot[axis] + this.translation[axis];
            }
            return rotated;
        }

        /**
         * Rotates the face normal and returns the axis-aligned direction it lands on within 1e-8.
         * A rotation that is not a multiple of 90 degrees leaves no match and throws.
         */
        CustomBlockCulling.Direction direction(final CustomBlockCulling.Direction direction) {
            final double[] normal = new double[3];
            normal[direction.axis()] = direction.positive() ? 1d : -1d;
            final double[] transformed = CustomBlockModel.apply(this.rotation, normal);
            for (CustomBlockCulling.Direction candidate : CustomBlockCulling.Direction.values()) {
                if (Math.abs(transformed[candidate.axis()] - (candidate.positive() ? 1d : -1d)) < 0.00000001d) {
                    return candidate;
                }
            }
            throw new IllegalArgumentException("Culling direction does not remain axis aligned");
        }

        /**
         * Exact comparison, so scales that differ only by rounding count as non-uniform.
         */
        boolean uniformScale() {
            return this.scale[0] == this.scale[1] && this.scale[1] == this.scale[2];
        }

        /**
         * Pivots are not checked because, with unit scale and no rotation, they cancel out.
         * Checking only the rotation diagonal is enough for a rotation matrix, since unit columns
         * with 1 on the diagonal force the other entries to 0.
         */
        boolean identity() {
            return this.scale[0] == 1d && this.scale[1] == 1d && this.scale[2] == 1d
                           && this.translation[0] == 0d && this.translation[1] == 0d && this.translation[2] == 0d
                           && Math.abs(this.rotation[0][0] - 1d) < 0.00000001d && Math.abs(this.rotation[1][1] - 1d) < 0.00000001d
                           && Math.abs(this.rotation[2][2] - 1d) < 0.00000001d;
        }
    }
}
