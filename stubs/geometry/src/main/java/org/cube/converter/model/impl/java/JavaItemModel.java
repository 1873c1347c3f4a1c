// Working replacement of the geometry library's Java item model (org.cube.converter).
package org.cube.converter.model.impl.java;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cube.converter.converter.enums.RotationType;
import org.cube.converter.model.element.Cube;
import org.cube.converter.model.element.Parent;
import org.cube.converter.util.element.Direction;
import org.cube.converter.util.element.Position2V;
import org.cube.converter.util.element.UVMap;

/**
 * Bedrock cubes as a Java model: x is mirrored (Java x = 8 - Bedrock x), z is shifted by 8, and
 * face UVs are scaled to 0..16. Coordinates that leave Java's -16..32 range are shrunk about
 * (8, 0, 8) by 1 / getScale(); getScale() is 1 when nothing was shrunk. Each bone becomes one
 * group whose children index the elements of its cubes; cubes without any face get no element.
 */
public final class JavaItemModel {
    private final List<Parent> parents;
    private final Map<Direction, String> textures;
    private final Position2V textureSize;
    private final RotationType rotationType;
    private final float scale;

    public JavaItemModel(final List<Parent> parents, final Map<Direction, String> textures, final Position2V textureSize, final RotationType rotationType) {
        this.parents = parents;
        this.textures = textures;
        this.textureSize = textureSize;
        this.rotationType = rotationType;
        float scale = 1f;
        for (Parent parent : parents) {
            for (Cube cube : parent.getCubes().values()) {
                if (hasFaces(cube)) {
                    final float[][] bounds = bounds(cube);
                    for (float[] point : new float[][]{bounds[0], bounds[1], pivot(cube)}) {
                        scale = Math.max(scale, Math.max(Math.abs(point[0] - 8f), Math.abs(point[2] - 8f)) / 24f);
                        scale = Math.max(scale, point[1] > 0f ? point[1] / 32f : -point[1] / 16f);
                    }
                }
            }
        }
        this.scale = scale;
    }

    public List<Parent> getParents() {
        return this.parents;
    }

    public float getScale() {
        return this.scale;
    }

    public JsonObject compile() {
        final JsonObject model = new JsonObject();
        final JsonObject textures = new JsonObject();
        this.textures.forEach((direction, texture) -> textures.addProperty(direction.name().toLowerCase(Locale.ROOT), texture));
        model.add("textures", textures);
        final JsonArray elements = new JsonArray();
        final JsonArray groups = new JsonArray();
        for (Parent parent : this.parents) {
            final JsonArray children = new JsonArray();
            for (Cube cube : parent.getCubes().values()) {
                if (!hasFaces(cube)) {
                    continue;
                }
                children.add(elements.size());
                elements.add(element(parent, cube));
            }
            final JsonObject group = new JsonObject();
            group.addProperty("name", parent.getName());
            group.add("origin", this.point(8f - parent.getPivot().getX(), parent.getPivot().getY(), 8f + parent.getPivot().getZ()));
            group.add("children", children);
            groups.add(group);
        }
        model.add("elements", elements);
        model.add("groups", groups);
        return model;
    }

    private JsonObject element(final Parent parent, final Cube cube) {
        final float[][] bounds = bounds(cube);
        final JsonObject element = new JsonObject();
        element.addProperty("name", parent.getName());
        element.add("from", this.point(bounds[0]));
        element.add("to", this.point(bounds[1]));
        if (!cube.getRotation().isZero() && this.rotationType == RotationType.POST_1_21_11) {
            final JsonObject rotation = new JsonObject();
            rotation.add("origin", this.point(pivot(cube)));
            rotation.addProperty("x", 0f - cube.getRotation().getX());
            rotation.addProperty("y", 0f - cube.getRotation().getY());
            rotation.addProperty("z", cube.getRotation().getZ());
            element.add("rotation", rotation);
        }
        final JsonObject faces = new JsonObject();
        final UVMap uvMap = cube.getUvMap();
        for (Map.Entry<Direction, Float[]> entry : uvMap.getUvMap().entrySet()) {
            final Float[] uv = entry.getValue();
            if (uv == null) {
                continue;
            }
            // Box UV keeps the net as laid out; Java shows the top turned 180 degrees and the
            // bottom mirrored on u.
            final float[] java = {uv[0], uv[1], uv[2], uv[3]};
            if (uvMap.getUvType() == UVMap.UVType.BOX && entry.getKey() == Direction.UP) {
                java[0] = uv[2];
                java[1] = uv[3];
                java[2] = uv[0];
                java[3] = uv[1];
            } else if (uvMap.getUvType() == UVMap.UVType.BOX && entry.getKey() == Direction.DOWN) {
                java[0] = uv[2];
                java[2] = uv[0];
            }
            final String name = entry.getKey().name().toLowerCase(Locale.ROOT);
            final JsonObject face = new JsonObject();
            final JsonArray scaled = new JsonArray();
            for (int index = 0; index < 4; index++) {
                scaled.add(java[index] * 16f / (index % 2 == 0 ? this.textureSize.getX() : this.textureSize.getY()));
            }
            face.add("uv", scaled);
            face.addProperty("texture", "#" + name);
            final float rotation = uvMap.getUvRotation().getOrDefault(entry.getKey(), 0f);
            if (rotation != 0f) {
                face.addProperty("rotation", (int) rotation);
            }
            faces.add(name, face);
        }
        element.add("faces", faces);
        return element;
    }

    private static boolean hasFaces(final Cube cube) {
        return cube.getUvMap().getUvMap().values().stream().anyMatch(uv -> uv != null);
    }

    /**
     * Minimum and maximum corner in Java space, before the fit.
     */
    private static float[][] bounds(final Cube cube) {
        final float x = cube.getOrigin().getX();
        final float y = cube.getOrigin().getY();
        final float z = cube.getOrigin().getZ();
        return new float[][]{
                {8f - x - cube.getSize().getX(), y, 8f + z},
                {8f - x, y + cube.getSize().getY(), 8f + z + cube.getSize().getZ()}
        };
    }

    private static float[] pivot(final Cube cube) {
        return new float[]{8f - cube.getPivot().getX(), cube.getPivot().getY(), 8f + cube.getPivot().getZ()};
    }

    private JsonArray point(final float... point) {
        final JsonArray array = new JsonArray();
        array.add((point[0] - 8d) / this.scale + 8d);
        array.add((double) point[1] / this.scale);
        array.add((point[2] - 8d) / this.scale + 8d);
        return array;
    }
}
