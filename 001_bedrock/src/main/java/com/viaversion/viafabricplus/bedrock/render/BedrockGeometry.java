/*
 * Turns Bedrock geometry (bones with cubes, plus optional poly_mesh JSON per bone) into a tree of
 * Java model parts. Every builder except partitionMaterials reaches build: it groups bones under
 * their parents and recurses through bone, which turns each bone's cubes with cube and its mesh
 * with mesh and records every bone's part by authored name in the shared parts map handed on to
 * BedrockAnimatedModel. playerModel first rewrites the bone list so the humanoid bones sit at the
 * root under their Java names; build then fills in absent humanoid parts through childMaps, which
 * maps each built part to the mutable child map it was made with. partitionMaterials separately
 * sorts drawable bones into material groups.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBonePattern;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;

import org.cube.converter.model.element.Cube;
import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.util.element.Position3V;
import org.joml.Vector3f;

/**
 * Builds Java model parts from Bedrock geometry. Bedrock model space has Y up with the feet at 0;
 * Java model parts have Y down with the feet at 24, so a Bedrock point (x, y, z) becomes
 * (x, 24 - y, z) and rotations keep their signs. Each bone becomes a part holding its cubes as
 * children "cube_0", "cube_1", ... (each about its own pivot) and its poly mesh as child "mesh".
 */
public final class BedrockGeometry {
    /**
     * Bedrock rotations are in degrees; ModelPart rotations take radians, so every rotation is
     * multiplied by this.
     */
    private static final float RADIANS = (float) (Math.PI / 180.0);
    /** The Java names of the humanoid bones PlayerModel looks up, with the parent each needs. */
    private static final Map<String, String[]> PLAYER_PARTS = new LinkedHashMap<>();

    static {
        // Keys are normalized Bedrock names (lower case, underscores removed); each child entry
        // comes after its parent, which addMissingPlayerParts relies on when it looks the parent
        // up.
        PLAYER_PARTS.put("head", new String[]{"head", null});
        PLAYER_PARTS.put("hat", new String[]{"hat", "head"});
        PLAYER_PARTS.put("body", new String[]{"body", null});
        PLAYER_PARTS.put("jacket", new String[]{"jacket", "body"});
        PLAYER_PARTS.put("rightarm", new String[]{"right_arm", null});
        PLAYER_PARTS.put("rightsleeve", new String[]{"right_sleeve", "right_arm"});
        PLAYER_PARTS.put("leftarm", new String[]{"left_arm", null});
        PLAYER_PARTS.put("leftsleeve", new String[]{"left_sleeve", "left_arm"});
        PLAYER_PARTS.put("rightleg", new String[]{"right_leg", null});
        PLAYER_PARTS.put("rightpants", new String[]{"right_pants", "right_leg"});
        PLAYER_PARTS.put("leftleg", new String[]{"left_leg", null});
        PLAYER_PARTS.put("leftpants", new String[]{"left_pants", "left_leg"});
    }

    private BedrockGeometry() {
    }

    /**
     * Groups the bones that carry cubes or a mesh by material: each bone takes the material of the
     * last pattern (in assignment order) that matches its name; unmatched bones are left out.
     */
    public static Map<String, Set<String>> partitionMaterials(final BedrockGeometryModel model, final Map<String, JsonObject> meshes,
                                                              final Map<String, String> materials) {
        // Patterns keep the iteration order of the materials map, so when two patterns match one
        // bone the later one wins.
        final List<Map.Entry<BedrockBonePattern, String>> patterns = new ArrayList<>();
        materials.forEach((pattern, material) -> patterns.add(Map.entry(BedrockBonePattern.wildcard(pattern), material)));
        final Map<String, Set<String>> result = new LinkedHashMap<>();
        for (final Parent bone : model.getParents()) {
            // A bone with neither cubes nor a mesh would draw nothing, so it joins no material
            // group.
            if (bone.getCubes().isEmpty() && !meshes.containsKey(bone.getName())) continue;
            String material = null;
            for (final Map.Entry<BedrockBonePattern, String> pattern : patterns) {
                if (pattern.getKey().matches(bone.getName(), false)) material = pattern.getValue();
            }
            // Linked collections keep materials in order of first use and bones in model order.
            if (material != null) result.computeIfAbsent(material, ignored -> new LinkedHashSet<>()).add(bone.getName());
        }
        return result;
    }

    /**
     * A model of the given bones, posed from a BedrockAnimatedEntityState.
     */
    public static Model<EntityRenderState> entityModel(final BedrockGeometryModel model, final Set<String> bones) {
        // No meshes are passed, so entity models carry only the cubes of the chosen bones.
        final BedrockAnimatedModel animated = animatedModel(model, Map.of(), bones);
        return new Model<>(animated.model().root(), RenderTypes::entityCutout) {
            @Override
            public void setupAnim(final EntityRenderState state) {
                // Any other state leaves the parts in whatever pose they already hold.
                if (state instanceof BedrockAnimatedEntityState pose) {
                    animated.pose(pose.pose());
                    animated.visibility(pose.visibility());
                }
            }
        };
    }

    /**
     * All bones, cubes only, no meshes.
     */
    public static BedrockAnimatedModel actorModel(final BedrockGeometryModel model) {
        return animatedModel(model, Map.of());
    }

    public static BedrockAnimatedModel animatedModel(final BedrockGeometryModel model, final Map<String, JsonObject> meshes) {
        return animatedModel(model, meshes, null);
    }

    /**
     * @param bones the bones whose cubes and meshes are built, null for all; every bone keeps its
     *              part so the hierarchy stays whole
     */
    public static BedrockAnimatedModel animatedModel(final BedrockGeometryModel model, final Map<String, JsonObject> meshes,
                                                     final Set<String> bones) {
        final Map<String, ModelPart> parts = new LinkedHashMap<>();
        // With no Java names and player false, every part is keyed by its authored name and no
        // humanoid parts are added.
        final ModelPart root = build(model, meshes, bones, Map.of(), parts, false);
        return new BedrockAnimatedModel(root, parts, model);
    }

    public static PlayerModel playerModel(final BedrockGeometryModel model, final boolean slim, final Map<String, JsonObject> meshes) {
        return playerModel(model, slim, meshes, null);
    }

    /**
     * The humanoid bones are lifted to the root, where PlayerModel expects them (each at its rest
     * position), and missing ones are added empty.
     */
    public static PlayerModel playerModel(final BedrockGeometryModel model, final boolean slim, final Map<String, JsonObject> meshes,
                                          final Set<String> bones) {
        // Authored bone name to Java name, only for bones that normalize to a humanoid key; build
        // uses it to key those parts.
        final Map<String, String> javaNames = new HashMap<>();
        // The rewritten hierarchy goes into copies of the bones in a new model, so the source
        // model's bones keep their own parents and rotations.
        final BedrockGeometryModel flat = new BedrockGeometryModel(model.getIdentifier(), model.getTextureSize());
        final Map<String, Parent> byName = new HashMap<>();
        model.getParents().forEach(bone -> byName.put(bone.getName(), bone));
        for (final Parent bone : model.getParents()) {
            // normalize lets "Right_Arm", "rightArm" and "rightarm" all resolve to the "rightarm"
            // entry.
            final String[] java = PLAYER_PARTS.get(normalize(bone.getName()));
            if (java != null) javaNames.put(bone.getName(), java[0]);
            final boolean lifted = java != null && java[1] == null;
            // A top-level humanoid bone gets parent "" and so becomes a root; an overlay such as a
            // hat goes under the authored bone that maps to its Java parent (or to the root when
            // javaParent finds none); every other bone keeps its authored parent.
            final String parent = java != null && java[1] != null ? javaParent(model, java[1]) : lifted ? "" : bone.getParent();
            // Bone positions come from absolute pivots, so a lifted bone stays in place, but it no
            // longer inherits its ancestors' turns and so carries their summed rotation instead.
            final Parent copy = new Parent(bone.getName(), parent, bone.getPivot(), lifted ? restRotation(bone, byName) : bone.getRotation());
            copy.getCubes().putAll(bone.getCubes());
            flat.getParents().add(copy);
        }
        final Map<String, ModelPart> parts = new LinkedHashMap<>();
        final ModelPart root = build(flat, meshes, bones, javaNames, parts, true);
        return new BedrockPlayerModel(root, slim, new BedrockAnimatedModel(root, parts, flat));
    }

    /**
     * The first bone in model order that maps to javaName wins; "" means no such bone exists.
     */
    private static String javaParent(final BedrockGeometryModel model, final String javaName) {
        for (final Parent bone : model.getParents()) {
            final String[] java = PLAYER_PARTS.get(normalize(bone.getName()));
            if (java != null && java[0].equals(javaName)) return bone.getName();
        }
        return "";
    }

    /** A lifted bone keeps the rotation it has at rest, summed along its ancestors. */
    private static Position3V restRotation(final Parent bone, final Map<String, Parent> byName) {
        // Angles are summed in degrees, component by component: a "rightarm" at 10 degrees X under
        // a "body" at 5 degrees X yields 15 degrees X.
        float x = 0, y = 0, z = 0;
        final Set<String> seen = new LinkedHashSet<>();
        // seen ends the walk on a parent cycle, and byName returning null ends it at an unknown
        // parent.
        for (Parent current = bone; current != null && seen.add(current.getName()); current = byName.get(current.getParent())) {
            x += current.getRotation().getX();
            y += current.getRotation().getY();
            z += current.getRotation().getZ();
            // An empty parent marks the top of the chain, so the walk stops there.
            if (current.getParent().isEmpty()) break;
        }
        return new Position3V(x, y, z);
    }

    private static String normalize(final String name) {
        return name.toLowerCase(Locale.ROOT).replace("_", "");
    }

    /**
     * Builds the part tree; parts receives every bone's part under its authored name. Bones are
     * keyed in their parent by their Java name when one is given, else by their authored name. A
     * player model gets the humanoid parts its bones lack.
     */
    private static ModelPart build(final BedrockGeometryModel model, final Map<String, JsonObject> meshes, final Set<String> bones,
                                   final Map<String, String> javaNames, final Map<String, ModelPart> parts, final boolean player) {
        final Map<String, Parent> byName = new LinkedHashMap<>();
        model.getParents().forEach(bone -> byName.put(bone.getName(), bone));
        final Map<String, List<Parent>> children = new HashMap<>();
        final List<Parent> roots = new ArrayList<>();
        for (final Parent bone : model.getParents()) {
            // A bone whose parent is missing or is itself becomes a root rather than being
            // dropped.
            if (byName.containsKey(bone.getParent()) && !bone.getParent().equals(bone.getName())) {
                children.computeIfAbsent(bone.getParent(), ignored -> new ArrayList<>()).add(bone);
            } else {
                roots.add(bone);
            }
        }
        // Texture size, used to scale UVs into the 0..1 range.
        final float width = model.getTextureSize().getX(), height = model.getTextureSize().getY();
        final Map<String, ModelPart> rootChildren = new HashMap<>();
        // Identity keys: the map is looked up by part object, so later steps can add children by
        // writing into the map a part was built with.
        final Map<ModelPart, Map<String, ModelPart>> childMaps = new IdentityHashMap<>();
        for (final Parent bone : roots) {
            // Each root starts a fresh visited set; a humanoid root such as "RightArm" is keyed as
            // "right_arm".
            rootChildren.put(javaNames.getOrDefault(bone.getName(), bone.getName()),
                    bone(bone, null, children, meshes, bones, javaNames, parts, width, height, new LinkedHashSet<>(), childMaps));
        }
        // This runs after all roots exist, so humanoid parts already built are found and only
        // absent ones are added empty.
        if (player) addMissingPlayerParts(rootChildren, childMaps);
        final ModelPart root = new ModelPart(List.of(), rootChildren);
        root.setInitialPose(PartPose.ZERO);
        return root;
    }

    /** Parts built here keep the map they were made with (childMaps), so it can still take children. */
    private static void addMissingPlayerParts(final Map<String, ModelPart> rootChildren, final Map<ModelPart, Map<String, ModelPart>> childMaps) {
        // Because parents precede their children in PLAYER_PARTS, the parent lookup below always
        // finds a part, built or just added.
        for (final String[] java : PLAYER_PARTS.values()) {
            if (java[1] == null) {
                rootChildren.computeIfAbsent(java[0], ignored -> empty(childMaps));
            } else {
                final ModelPart parent = rootChildren.get(java[1]);
                // Example: a skin with a head bone but no hat gets an empty "hat" written into the
                // head part's child map.
                if (!parent.hasChild(java[0])) childMaps.get(parent).put(java[0], empty(childMaps));
            }
        }
    }

    /**
     * The empty part's map is registered too, so an added empty "right_arm" can still receive an
     * empty "right_sleeve".
     */
    private static ModelPart empty(final Map<ModelPart, Map<String, ModelPart>> childMaps) {
        final Map<String, ModelPart> children = new HashMap<>();
        final ModelPart part = new ModelPart(List.of(), children);
        part.setInitialPose(PartPose.ZERO);
        childMaps.put(part, children);
        return part;
    }

    private static ModelPart bone(final Parent bone, final Parent parent, final Map<String, List<Parent>> tree,
                                  final Map<String, JsonObject> meshes, final Set<String> bones, final Map<String, String> javaNames,
                                  final Map<String, ModelPart> parts, final float width, final float height, final Set<String> path,
                                  final Map<ModelPart, Map<String, ModelPart>> childMaps) {
        final Map<String, ModelPart> children = new HashMap<>();
        // path gathers every bone visited under the current root; a bone met again gets no
        // children, which ends recursion on a parent cycle.
        if (path.add(bone.getName())) {
            for (final Parent child : tree.getOrDefault(bone.getName(), List.of())) {
                children.put(javaNames.getOrDefault(child.getName(), child.getName()),
                        bone(child, bone, tree, meshes, bones, javaNames, parts, width, height, path, childMaps));
            }
        }
        final Position3V pivot = bone.getPivot();
        // The bones filter only decides which geometry is built; the part itself is always made so
        // descendants keep correct offsets.
        if (bones == null || bones.contains(bone.getName())) {
            // Cube numbering restarts for each bone and follows the cube map's iteration order.
            int index = 0;
            for (final Cube cube : bone.getCubes().values()) {
                children.put("cube_" + index++, cube(cube, pivot, width, height));
            }
            final JsonObject mesh = meshes.get(bone.getName());
            if (mesh != null) children.put("mesh", mesh(mesh, pivot, width, height));
        }
        final ModelPart part = new ModelPart(List.of(), children);
        childMaps.put(part, children);
        final Position3V parentPivot = parent == null ? null : parent.getPivot();
        // Root parts sit at (x, 24 - y, z); children sit at their pivot minus the parent's with Y
        // flipped, e.g. parent pivot (0, 24, 0) and child pivot (5, 22, 0) give the root (0, 0, 0)
        // and the child (5, 2, 0).
        part.setPos(pivot.getX() - (parentPivot == null ? 0 : parentPivot.getX()),
                parentPivot == null ? 24 - pivot.getY() : parentPivot.getY() - pivot.getY(),
                pivot.getZ() - (parentPivot == null ? 0 : parentPivot.getZ()));
        part.setRotation(bone.getRotation().getX() * RADIANS, bone.getRotation().getY() * RADIANS, bone.getRotation().getZ() * RADIANS);
        // The authored pose becomes the part's initial pose, so resetting returns to it.
        part.setInitialPose(part.storePose());
        // A later bone with the same authored name replaces the earlier one here.
        parts.put(bone.getName(), part);
        return part;
    }

    private static ModelPart cube(final Cube cube, final Position3V bonePivot, final float width, final float height) {
        final Position3V rotation = cube.getRotation();
        final boolean rotated = rotation.getX() != 0 || rotation.getY() != 0 || rotation.getZ() != 0;
        // An unrotated cube is placed relative to the bone pivot and its part needs no offset; a
        // rotated cube must turn about its own pivot.
        final Position3V pivot = rotated ? cube.getPivot() : bonePivot;
        final Position3V origin = cube.getOrigin(), size = cube.getSize();
        final Map<org.cube.converter.util.element.Direction, Float[]> uv = cube.getUvMap().getUvMap();
        final Set<Direction> faces = EnumSet.noneOf(Direction.class);
        for (final Direction face : Direction.values()) {
            // Only faces that have a UV rectangle are passed on to the box.
            if (uv.get(bedrockFace(face)) != null) faces.add(face);
        }
        // Corner relative to the pivot with Y flipped: bone pivot (0, 24, 0), origin (-4, 24, -4),
        // size (8, 8, 8) gives (-4, -8, -4), so the box rises above the pivot.
        final BedrockModelCube built = new BedrockModelCube(origin.getX() - pivot.getX(), pivot.getY() - origin.getY() - size.getY(),
                origin.getZ() - pivot.getZ(), size.getX(), size.getY(), size.getZ(), cube.getInflate(), false, width, height, faces);
        for (int index = 0; index < built.polygons.length; index++) {
            final ModelPart.Polygon polygon = built.polygons[index];
            final Direction face = face(polygon);
            final Float[] rect = uv.get(bedrockFace(face));
            final Float rotationSteps = cube.getUvMap().getUvRotation().get(bedrockFace(face));
            // Each polygon's UVs are replaced by its Bedrock face rectangle; for Java's UP face
            // the two V values swap places, flipping that rectangle vertically.
            final ModelPart.Polygon mapped = face == Direction.UP
                    ? new ModelPart.Polygon(polygon.vertices(), rect[0], rect[3], rect[2], rect[1], width, height, false, face)
                    : new ModelPart.Polygon(polygon.vertices(), rect[0], rect[1], rect[2], rect[3], width, height, false, face);
            // The UV rotation in degrees becomes quarter turns: 90 gives 1, 180 gives 2, 270 gives
            // 3; no entry gives 0.
            built.polygons[index] = rotate(mapped, rotationSteps == null ? 0 : Math.round(rotationSteps / 90.0F));
        }
        final ModelPart part = new ModelPart(List.of(built), Map.of());
        if (rotated) {
            // A rotated cube's part moves from the bone pivot to the cube pivot with the same Y
            // flip, then turns there.
            part.setPos(pivot.getX() - bonePivot.getX(), bonePivot.getY() - pivot.getY(), pivot.getZ() - bonePivot.getZ());
            part.setRotation(rotation.getX() * RADIANS, rotation.getY() * RADIANS, rotation.getZ() * RADIANS);
        }
        part.setInitialPose(part.storePose());
        return part;
    }

    /** The Java face a box polygon was made for, read from its normal. */
    private static Direction face(final ModelPart.Polygon polygon) {
        // getNearest takes the axis direction closest to the normal.
        return Direction.getNearest(polygon.normal().x(), polygon.normal().y(), polygon.normal().z());
    }

    /**
     * The Bedrock face whose texture a Java face shows: Java's -Y box face is the top, and the
     * first strip of the box net, Bedrock's "east", lies on Java's -X face.
     */
    private static org.cube.converter.util.element.Direction bedrockFace(final Direction face) {
        return switch (face) {
            case DOWN -> org.cube.converter.util.element.Direction.UP;
            case UP -> org.cube.converter.util.element.Direction.DOWN;
            case WEST -> org.cube.converter.util.element.Direction.EAST;
            case EAST -> org.cube.converter.util.element.Direction.WEST;
            case NORTH -> org.cube.converter.util.element.Direction.NORTH;
            case SOUTH -> org.cube.converter.util.element.Direction.SOUTH;
        };
    }

    /** Turns the face's texture by quarter turns, moving each corner's UV to the next corner. */
    private static ModelPart.Polygon rotate(final ModelPart.Polygon polygon, final int steps) {
        final ModelPart.Vertex[] vertices = polygon.vertices();
        // floorMod makes negative turns wrap, so -1 quarter turn on four corners becomes 3.
        final int turns = Math.floorMod(steps, vertices.length);
        if (turns == 0) return polygon;
        final ModelPart.Vertex[] turned = new ModelPart.Vertex[vertices.length];
        for (int index = 0; index < vertices.length; index++) {
            // Positions stay put and only UVs move: with one turn, corner 0 takes corner 1's UV
            // and corner 3 takes corner 0's.
            final ModelPart.Vertex source = vertices[(index + turns) % vertices.length];
            turned[index] = vertices[index].remap(source.u(), source.v());
        }
        return new ModelPart.Polygon(turned, polygon.normal());
    }

    /**
     * A Bedrock poly_mesh: positions, normals and UVs indexed by its polys (or drawn in order for
     * "tri_list"/"quad_list"); triangles repeat their last corner.
     */
    private static ModelPart mesh(final JsonObject mesh, final Position3V pivot, final float width, final float height) {
        final JsonArray positions = mesh.getAsJsonArray("positions");
        final JsonArray normals = mesh.getAsJsonArray("normals");
        final JsonArray uvs = mesh.getAsJsonArray("uvs");
        // Without normalized_uvs, UVs are texel coordinates divided by texture size, so u 32 on a
        // 64-wide texture becomes 0.5.
        final boolean normalized = mesh.has("normalized_uvs") && mesh.get("normalized_uvs").getAsBoolean();
        final List<int[][]> polys = new ArrayList<>();
        final JsonElement source = mesh.get("polys");
        if (source.isJsonPrimitive()) {
            final int corners = source.getAsString().equals("tri_list") ? 3 : 4;
            // Consecutive positions form each polygon and every corner uses one index for
            // position, normal and UV; leftover positions are dropped, so 7 positions in a
            // tri_list make two triangles. Any string other than "tri_list" is read as quads.
            for (int start = 0; start + corners <= positions.size(); start += corners) {
                final int[][] poly = new int[corners][];
                for (int corner = 0; corner < corners; corner++) poly[corner] = new int[]{start + corner, start + corner, start + corner};
                polys.add(poly);
            }
        } else {
            for (final JsonElement element : source.getAsJsonArray()) {
                final JsonArray corners = element.getAsJsonArray();
                final int[][] poly = new int[corners.size()][];
                for (int corner = 0; corner < corners.size(); corner++) {
                    final JsonArray index = corners.get(corner).getAsJsonArray();
                    // In the array form each corner lists its position, normal and UV indices in
                    // that order.
                    poly[corner] = new int[]{index.get(0).getAsInt(), index.get(1).getAsInt(), index.get(2).getAsInt()};
                }
                polys.add(poly);
            }
        }
        final List<ModelPart.Polygon> polygons = new ArrayList<>();
        for (final int[][] poly : polys) {
            if (poly.length < 3 || poly.length > 4) throw new IllegalArgumentException("Unsupported poly mesh polygon");
            final ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
            for (int corner = 0; corner < 4; corner++) {
                // Math.min makes corner 3 of a triangle reuse corner 2's indices.
                final int[] index = poly[Math.min(corner, poly.length - 1)];
                final JsonArray position = positions.get(index[0]).getAsJsonArray();
                final JsonArray uv = uvs.get(index[2]).getAsJsonArray();
                final float u = uv.get(0).getAsFloat() / (normalized ? 1 : width);
                final float v = uv.get(1).getAsFloat() / (normalized ? 1 : height);
                vertices[corner] = new ModelPart.Vertex(position.get(0).getAsFloat() - pivot.getX(),
                        pivot.getY() - position.get(1).getAsFloat(), position.get(2).getAsFloat() - pivot.getZ(), u, 1 - v);
            }
            // The whole polygon uses its first corner's normal, with Y negated to match Java's
            // downward Y.
            final JsonArray normal = normals.get(poly[0][1]).getAsJsonArray();
            polygons.add(new ModelPart.Polygon(vertices, new Vector3f(normal.get(0).getAsFloat(), -normal.get(1).getAsFloat(),
                    normal.get(2).getAsFloat())));
        }
        // Mesh vertices are already relative to the bone pivot, so the mesh part stays at the zero
        // pose.
        final ModelPart part = new ModelPart(List.of(new MeshCube(polygons.toArray(ModelPart.Polygon[]::new))), Map.of());
        part.setInitialPose(PartPose.ZERO);
        return part;
    }

    /** A cube holding the polygons of a mesh instead of a box. */
    private static final class MeshCube extends ModelPart.Cube {
        private final ModelPart.Polygon[] mesh;

        private MeshCube(final ModelPart.Polygon[] mesh) {
            // A zero-sized box with no faces only satisfies the superclass; all drawing happens in
            // compile.
            super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 1, EnumSet.noneOf(Direction.class));
            this.mesh = mesh;
        }

        @Override
        public void compile(final PoseStack.Pose pose, final VertexConsumer consumer, final int light, final int overlay, final int color) {
            // One vector is reused, so the normal is copied into locals before the position
            // transforms overwrite it.
            final Vector3f transformed = new Vector3f();
            for (final ModelPart.Polygon polygon : mesh) {
                pose.transformNormal(polygon.normal(), transformed);
                final float normalX = transformed.x, normalY = transformed.y, normalZ = transformed.z;
                for (final ModelPart.Vertex vertex : polygon.vertices()) {
                    // Every vertex of every polygon is emitted in order, each carrying its
                    // polygon's transformed normal.
                    pose.pose().transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), transformed);
                    consumer.addVertex(transformed.x, transformed.y, transformed.z, color, vertex.u(), vertex.v(), overlay, light,
                            normalX, normalY, normalZ);
                }
            }
        }
    }
}
