// Working replacement of the geometry library's Bedrock geometry model (org.cube.converter).
package org.cube.converter.model.impl.bedrock;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cube.converter.converter.enums.RotationType;
import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.java.JavaItemModel;
import org.cube.converter.parser.bedrock.geometry.BedrockGeometryParser;
import org.cube.converter.util.element.Direction;
import org.cube.converter.util.element.Position2V;

/**
 * One Bedrock geometry: its identifier, texture size and bones in file order.
 */
public final class BedrockGeometryModel {
    private final String identifier;
    private final Position2V textureSize;
    private final List<Parent> parents = new ArrayList<>();

    public BedrockGeometryModel(final String identifier, final Position2V textureSize) {
        this.identifier = identifier;
        this.textureSize = textureSize;
    }

    public static List<BedrockGeometryModel> fromJson(final String json) {
        return BedrockGeometryParser.parse(json);
    }

    public static List<BedrockGeometryModel> fromJson(final JsonObject json) {
        return BedrockGeometryParser.parse(json);
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public Position2V getTextureSize() {
        return this.textureSize;
    }

    public List<Parent> getParents() {
        return this.parents;
    }

    /**
     * The cubes as Java model elements whose faces use the given direction textures. Bone
     * rotations are not applied.
     */
    public JavaItemModel toJavaItemModel(final Map<Direction, String> textures, final RotationType rotationType) {
        return new JavaItemModel(List.copyOf(this.parents), textures, this.textureSize, rotationType);
    }
}
