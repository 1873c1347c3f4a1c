package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class BedrockGeometryTest {
    private static final String HUMANOID = """
            {"description":{"identifier":"geometry.test","texture_width":64,"texture_height":64},"bones":[
              {"name":"body","pivot":[0,24,0],"cubes":[{"origin":[-4,12,-2],"size":[8,12,4],"uv":[16,16]}]},
              {"name":"head","parent":"body","pivot":[0,24,0],"cubes":[{"origin":[-4,24,-4],"size":[8,8,8],"uv":[0,0]}]}]}
            """;

    /**
     * Bedrock geometry becomes model parts placed like the game's own humanoid (Y down, feet at
     * 24), with box UV on the faces the game's box net puts them, and each bone draws the material
     * its last matching pattern names.
     */
    @Test
    void bedrockGeometryBuildsJavaModelParts() {
        final BedrockGeometryModel model = BedrockGeometryModel.fromJson(JsonParser.parseString(HUMANOID).getAsJsonObject()).getFirst();
        final Map<String, String> materials = new LinkedHashMap<>();
        materials.put("*", "entity_alphatest");
        materials.put("head", "entity_alphatest_glint");
        assertEquals(Map.of("entity_alphatest", Set.of("body"), "entity_alphatest_glint", Set.of("head")),
                BedrockGeometry.partitionMaterials(model, Map.of(), materials));

        final Map<String, ModelPart.Cube> cubes = new HashMap<>();
        final Map<String, Vector3f> origins = new HashMap<>();
        BedrockGeometry.actorModel(model).model().root().visit(new PoseStack(), (pose, path, index, cube) -> {
            cubes.put(path, cube);
            origins.put(path, pose.pose().getTranslation(new Vector3f()));
        });
        final ModelPart.Cube body = cubes.get("/body/cube_0");
        assertEquals(-4.0F, body.minX);
        assertEquals(0.0F, body.minY);
        assertEquals(12.0F, body.maxY);
        assertEquals(-8.0F, cubes.get("/body/head/cube_0").minY);
        assertEquals(new Vector3f(0, 0, 0), origins.get("/body/head/cube_0"));
        // The top of the body (the game's -Y face) shows the "up" rectangle of the box net.
        final ModelPart.Polygon top = List.of(body.polygons).stream().filter(polygon -> polygon.normal().y() < 0).findFirst().orElseThrow();
        final List<Float> us = new ArrayList<>();
        for (final ModelPart.Vertex vertex : top.vertices()) us.add(vertex.u() * 64);
        assertEquals(20.0F, us.stream().min(Float::compare).orElseThrow());
        assertEquals(28.0F, us.stream().max(Float::compare).orElseThrow());

        // A skin of bones without humanoid names, one its own parent, still makes a player model.
        final BedrockGeometryModel cape = BedrockGeometryModel.fromJson(JsonParser.parseString("""
                {"description":{"identifier":"geometry.cape","texture_width":64,"texture_height":32},"bones":[
                  {"name":"cape","parent":"cape","pivot":[0,24,0]}]}
                """).getAsJsonObject()).getFirst();
        assertEquals(0.0F, BedrockGeometry.playerModel(cape, false, Map.of()).head.y);
    }

    /**
     * A texture mesh becomes one texel cube per visible pixel of its texture.
     */
    @Test
    void textureMeshesBecomeOneCubePerVisiblePixel() {
        final BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFFFF0000);
        image.setRGB(1, 0, 0xFF00FF00);
        image.setRGB(1, 1, 0x800000FF);
        final BedrockGeometryModel mesh = BedrockTextureMeshes.materialize(JsonParser.parseString("""
                {"description":{"identifier":"geometry.mesh"},"bones":[{"name":"item","pivot":[0,0,0],
                "texture_meshes":[{"texture":"default","position":[0,0,0],"local_pivot":[1,0.5,1],"rotation":[90,0,0]}]}]}
                """).getAsJsonObject(), image, "textures/items/x", Map.of("default", "textures/items/x"));
        assertEquals(3, mesh.getParents().getFirst().getCubes().size());
        assertEquals(2.0F, mesh.getTextureSize().getX());
    }
}
