package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class BedrockPersonaGeometryTest {

    private static JsonObject json(final String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Two pieces on the same bone merge into one: cubes are appended and the second polygon mesh
     * joins the first with its indices moved past the first mesh's vertices; its UVs land on the
     * piece's place in the atlas.
     */
    @Test
    void piecesOnOneBoneMergeIntoOneMesh() throws IOException {
        final Map<String, JsonObject> bones = new LinkedHashMap<>();
        BedrockPersonaGeometry.merge(bones, BedrockPersonaGeometry.canonical(json("""
                {"name":"Body","cubes":[{"origin":[0,0,0]}],"poly_mesh":{"normalized_uvs":false,"positions":[[0,0,0],[1,0,0],[1,1,0]],
                "normals":[[0,0,1],[0,0,1],[0,0,1]],"uvs":[[0,0],[1,0],[1,1]],"polys":"tri_list"}}""")));
        final JsonObject second = json("""
                {"name":"body","cubes":[{"origin":[1,1,1]}],"poly_mesh":{"normalized_uvs":false,"positions":[[0,0,1],[1,0,1],[1,1,1]],
                "normals":[[0,0,1],[0,0,1],[0,0,1]],"uvs":[[0,0],[1,0],[1,1]],"polys":[[[0,0,0],[1,1,1],[2,2,2]]]}}""");
        BedrockPersonaGeometry.merge(bones, second);

        final JsonObject body = bones.get("body");
        assertEquals(2, body.getAsJsonArray("cubes").size());
        assertEquals(json("{\"p\":[[[0,0,0],[1,1,1],[2,2,2]],[[3,3,3],[4,4,4],[5,5,5]]]}").get("p"), body.getAsJsonObject("poly_mesh").get("polys"));
        assertEquals(6, body.getAsJsonObject("poly_mesh").getAsJsonArray("positions").size());

        final JsonObject piece = json("{\"poly_mesh\":{\"normalized_uvs\":true,\"uvs\":[[0.5,0.25]]}}");
        BedrockPersonaGeometry.mapUvs(piece, 32, 32, 64, 0, 256);
        assertEquals(json("{\"uv\":[0.3125,0.90625]}").get("uv"), piece.getAsJsonObject("poly_mesh").getAsJsonArray("uvs").get(0));
    }

    /**
     * A bone takes its side from the first ancestor named left or right; a loop in the parents
     * is an error instead of a hang.
     */
    @Test
    void bonesTakeTheirSideFromTheirAncestors() throws IOException {
        final JsonObject geometry = json("{\"bones\":[{\"name\":\"leftArm\"},{\"name\":\"sleeve\",\"parent\":\"leftArm\"},{\"name\":\"a\",\"parent\":\"b\"},{\"name\":\"b\",\"parent\":\"a\"}]}");
        assertTrue(BedrockPersonaGeometry.includes(geometry, json("{\"name\":\"sleeve\"}"), 1));
        assertFalse(BedrockPersonaGeometry.includes(geometry, json("{\"name\":\"sleeve\"}"), 2));
        assertThrows(IOException.class, () -> BedrockPersonaGeometry.includes(geometry, json("{\"name\":\"a\"}"), 1));
    }

    /**
     * Meshes that disagree on normalized UVs cannot be joined; a mesh without the flag joins one
     * that says false.
     */
    @Test
    void meshesWithDifferentUvConventionsDoNotMerge() throws IOException {
        final Map<String, JsonObject> bones = new LinkedHashMap<>();
        BedrockPersonaGeometry.merge(bones, json("{\"name\":\"body\",\"poly_mesh\":{\"normalized_uvs\":true}}"));
        assertThrows(IOException.class, () -> BedrockPersonaGeometry.merge(bones, json("{\"name\":\"body\",\"poly_mesh\":{\"normalized_uvs\":false}}")));
        BedrockPersonaGeometry.merge(bones, json("{\"name\":\"head\",\"poly_mesh\":{\"positions\":[],\"normals\":[],\"uvs\":[],\"polys\":[]}}"));
        BedrockPersonaGeometry.merge(bones, json("{\"name\":\"head\",\"poly_mesh\":{\"normalized_uvs\":false,\"positions\":[],\"normals\":[],\"uvs\":[],\"polys\":[]}}"));
    }
}
