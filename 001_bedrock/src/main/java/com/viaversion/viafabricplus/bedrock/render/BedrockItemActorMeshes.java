/*
 * Builds the geometry used to show an item icon as an actor: one bone named item holding a single
 * texture mesh made from the icon image, rotated 90 degrees about X with its local pivot at x and
 * z 8 of a 16 by 16 texture area.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemTextures;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Map;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

final class BedrockItemActorMeshes {
    private static final String SOURCE = """
            {"description":{"identifier":"geometry.item_actor","texture_width":16,"texture_height":16},"bones":[
              {"name":"item","pivot":[0,0,0],"texture_meshes":[
                {"texture":"default","position":[0,0,0],"local_pivot":[8,0.5,8],"rotation":[90,0,0]}]}]}
            """;

    private BedrockItemActorMeshes() {
    }

    /**
     * The template is parsed again on every call, and its "default" texture name is bound to the
     * icon's path.
     */
    static BedrockGeometryModel mesh(final BedrockItemTextures.Icon icon) {
        return BedrockTextureMeshes.materialize(JsonParser.parseString(SOURCE).getAsJsonObject(),
                icon.image(), icon.path(), java.util.Map.of("default", icon.path()));
    }
}
