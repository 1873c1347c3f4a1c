/*
 * Collects Bedrock geometries from all packs into two maps keyed by identifier, one for entities
 * and one for blocks. Packs are read bottom to top, so a later put replaces an earlier one. Each
 * file is parsed as raw JSON and handed to the geometry library. The same JSON is also scanned to
 * record which entity geometries have bones with texture meshes. That record is kept in step with
 * the entity map.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * The geometries of the packs by identifier: models/entity/ for entities and attachables,
 * models/blocks/ for blocks. A higher pack's geometry replaces a lower one's.
 */
public class ModelDefinitions {

    private final Map<String, BedrockGeometryModel> entityModels = new HashMap<>();
    private final Map<String, BedrockGeometryModel> blockModels = new HashMap<>();
    /**
     * Identifiers of entity geometries whose latest definition has at least one bone with a
     * non-empty texture_meshes array.
     */
    private final Set<String> entityTextureMeshes = new HashSet<>();

    public ModelDefinitions(final List<ResourcePack> bottomToTop) {
        for (final ResourcePack pack : bottomToTop) {
            for (final String path : pack.content().getFilesDeep("models/entity/", ".json")) {
                this.read(pack, path, this.entityModels);
            }
            for (final String path : pack.content().getFilesDeep("models/blocks/", ".json")) {
                this.read(pack, path, this.blockModels);
            }
        }
    }

    /**
     * An exception stops reading this file, but geometries already put from it stay in the map.
     */
    private void read(final ResourcePack pack, final String path, final Map<String, BedrockGeometryModel> models) {
        try {
            final JsonObject json = JsonParser.parseString(pack.content().getString(path)).getAsJsonObject();
            for (final BedrockGeometryModel model : BedrockGeometryModel.fromJson(json)) {
                models.put(model.getIdentifier(), model);
                // Identity comparison tells which map the caller passed. Clearing the mark first
                // means a higher pack's geometry without texture meshes undoes a lower pack's
                // mark; the scan below adds it back if needed.
                if (models == this.entityModels) {
                    this.entityTextureMeshes.remove(model.getIdentifier());
                }
            }
            // Texture meshes draw a texture as a flat mesh; the geometry library does not read
            // them, so which geometries have them is noted here.
            if (models == this.entityModels && json.get("minecraft:geometry") != null && json.get("minecraft:geometry").isJsonArray()) {
                for (final JsonElement geometry : json.getAsJsonArray("minecraft:geometry")) {
                    if (geometry instanceof JsonObject object && object.get("description") instanceof JsonObject description
                        && description.get("identifier") != null && hasTextureMeshes(object)) {
                        this.entityTextureMeshes.add(description.get("identifier").getAsString());
                    }
                }
            }
        } catch (final RuntimeException invalid) {
            // A broken geometry file is left out, as the game skips it.
        }
    }

    /**
     * Returns true at the first bone with a non-empty texture_meshes array. Missing or non-array
     * bones give false.
     */
    private static boolean hasTextureMeshes(final JsonObject geometry) {
        if (geometry.get("bones") == null || !geometry.get("bones").isJsonArray()) return false;
        for (final JsonElement bone : geometry.getAsJsonArray("bones")) {
            if (bone instanceof JsonObject object && object.get("texture_meshes") != null && object.get("texture_meshes").isJsonArray()
                && !object.getAsJsonArray("texture_meshes").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map, so changes made through it change this object's state.
     */
    public Map<String, BedrockGeometryModel> entityModels() {
        return this.entityModels;
    }

    public Map<String, BedrockGeometryModel> blockModels() {
        return this.blockModels;
    }

    /**
     * Only entity geometries are tracked, so a block geometry identifier always gives false.
     */
    public boolean hasEntityTextureMeshes(final String identifier) {
        return this.entityTextureMeshes.contains(identifier);
    }

}
