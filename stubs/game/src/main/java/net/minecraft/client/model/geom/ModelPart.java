// Stand-in for the game's client class ModelPart (plain).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import net.minecraft.core.Direction;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(final List<Cube> cubes, final Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return new PartPose(this.x, this.y, this.z, this.xRot, this.yRot, this.zRot, this.xScale, this.yScale, this.zScale);
    }

    public PartPose getInitialPose() {
        return this.initialPose;
    }

    public void setInitialPose(final PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        this.loadPose(this.initialPose);
    }

    public void loadPose(final PartPose pose) {
        this.x = pose.x();
        this.y = pose.y();
        this.z = pose.z();
        this.xRot = pose.xRot();
        this.yRot = pose.yRot();
        this.zRot = pose.zRot();
        this.xScale = pose.xScale();
        this.yScale = pose.yScale();
        this.zScale = pose.zScale();
    }

    public boolean hasChild(final String name) {
        return this.children.containsKey(name);
    }

    public ModelPart getChild(final String name) {
        final ModelPart child = this.children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(final float xRot, final float yRot, final float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public List<ModelPart> getAllParts() {
        final List<ModelPart> parts = new ArrayList<>();
        parts.add(this);
        for (final ModelPart child : this.children.values()) parts.addAll(child.getAllParts());
        return parts;
    }

    public void render(final PoseStack poses, final VertexConsumer vertices, final int light, final int overlay) {
        this.render(poses, vertices, light, overlay, -1);
    }

    public void render(final PoseStack poses, final VertexConsumer vertices, final int light, final int overlay, final int color) {
        if (!this.visible || this.cubes.isEmpty() && this.children.isEmpty()) return;
        poses.pushPose();
        this.translateAndRotate(poses);
        if (!this.skipDraw) this.compile(poses.last(), vertices, light, overlay, color);
        for (final ModelPart child : this.children.values()) child.render(poses, vertices, light, overlay, color);
        poses.popPose();
    }

    public void visit(final PoseStack poses, final Visitor visitor) {
        this.visit(poses, visitor, "");
    }

    private void visit(final PoseStack poses, final Visitor visitor, final String path) {
        if (this.cubes.isEmpty() && this.children.isEmpty()) return;
        poses.pushPose();
        this.translateAndRotate(poses);
        final PoseStack.Pose pose = poses.last();
        for (int i = 0; i < this.cubes.size(); i++) visitor.visit(pose, path, i, this.cubes.get(i));
        final String prefix = path + "/";
        this.children.forEach((name, child) -> child.visit(poses, visitor, prefix + name));
        poses.popPose();
    }

    public void translateAndRotate(final PoseStack poses) {
        poses.translate(this.x / 16.0F, this.y / 16.0F, this.z / 16.0F);
        if (this.xRot != 0.0F || this.yRot != 0.0F || this.zRot != 0.0F) poses.mulPose(new Quaternionf().rotationZYX(this.zRot, this.yRot, this.xRot));
        if (this.xScale != 1.0F || this.yScale != 1.0F || this.zScale != 1.0F) poses.scale(this.xScale, this.yScale, this.zScale);
    }

    private void compile(final PoseStack.Pose pose, final VertexConsumer vertices, final int light, final int overlay, final int color) {
        for (final Cube cube : this.cubes) cube.compile(pose, vertices, light, overlay, color);
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(final int texCoordU, final int texCoordV, final float originX, final float originY, final float originZ, final float dimensionX, final float dimensionY, final float dimensionZ, final float growX, final float growY, final float growZ, final boolean mirror, final float xTexSize, final float yTexSize, final Set<Direction> visibleFaces) {
            this.minX = originX;
            this.minY = originY;
            this.minZ = originZ;
            this.maxX = originX + dimensionX;
            this.maxY = originY + dimensionY;
            this.maxZ = originZ + dimensionZ;
            float x0 = originX - growX;
            float y0 = originY - growY;
            float z0 = originZ - growZ;
            float x1 = this.maxX + growX;
            float y1 = this.maxY + growY;
            float z1 = this.maxZ + growZ;
            if (mirror) {
                final float swap = x1;
                x1 = x0;
                x0 = swap;
            }
            final Vertex a = new Vertex(x0, y0, z0, 0.0F, 0.0F);
            final Vertex b = new Vertex(x1, y0, z0, 0.0F, 8.0F);
            final Vertex c = new Vertex(x1, y1, z0, 8.0F, 8.0F);
            final Vertex d = new Vertex(x0, y1, z0, 8.0F, 0.0F);
            final Vertex e = new Vertex(x0, y0, z1, 0.0F, 0.0F);
            final Vertex f = new Vertex(x1, y0, z1, 0.0F, 8.0F);
            final Vertex g = new Vertex(x1, y1, z1, 8.0F, 8.0F);
            final Vertex h = new Vertex(x0, y1, z1, 8.0F, 0.0F);
            final float u0 = texCoordU;
            final float u1 = texCoordU + dimensionZ;
            final float u2 = texCoordU + dimensionZ + dimensionX;
            final float u3 = texCoordU + dimensionZ + dimensionX + dimensionX;
            final float u4 = texCoordU + dimensionZ + dimensionX + dimensionZ;
            final float u5 = texCoordU + dimensionZ + dimensionX + dimensionZ + dimensionX;
            final float v0 = texCoordV;
            final float v1 = texCoordV + dimensionZ;
            final float v2 = texCoordV + dimensionZ + dimensionY;
            final List<Polygon> polygons = new ArrayList<>(6);
            if (visibleFaces.contains(Direction.DOWN)) polygons.add(new Polygon(new Vertex[]{f, e, a, b}, u1, v0, u2, v1, xTexSize, yTexSize, mirror, Direction.DOWN));
            if (visibleFaces.contains(Direction.UP)) polygons.add(new Polygon(new Vertex[]{c, d, h, g}, u2, v1, u3, v0, xTexSize, yTexSize, mirror, Direction.UP));
            if (visibleFaces.contains(Direction.WEST)) polygons.add(new Polygon(new Vertex[]{a, e, h, d}, u0, v1, u1, v2, xTexSize, yTexSize, mirror, Direction.WEST));
            if (visibleFaces.contains(Direction.NORTH)) polygons.add(new Polygon(new Vertex[]{b, a, d, c}, u1, v1, u2, v2, xTexSize, yTexSize, mirror, Direction.NORTH));
            if (visibleFaces.contains(Direction.EAST)) polygons.add(new Polygon(new Vertex[]{f, b, c, g}, u2, v1, u4, v2, xTexSize, yTexSize, mirror, Direction.EAST));
            if (visibleFaces.contains(Direction.SOUTH)) polygons.add(new Polygon(new Vertex[]{e, f, g, h}, u4, v1, u5, v2, xTexSize, yTexSize, mirror, Direction.SOUTH));
            this.polygons = polygons.toArray(new Polygon[0]);
        }

        public void compile(final PoseStack.Pose pose, final VertexConsumer vertices, final int light, final int overlay, final int color) {
            final Vector3f scratch = new Vector3f();
            for (final Polygon polygon : this.polygons) {
                final Vector3f normal = pose.transformNormal(polygon.normal(), scratch);
                final float normalX = normal.x();
                final float normalY = normal.y();
                final float normalZ = normal.z();
                for (final Vertex vertex : polygon.vertices()) {
                    final Vector3f position = pose.pose().transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), new Vector3f());
                    vertices.addVertex(position.x(), position.y(), position.z(), color, vertex.u(), vertex.v(), overlay, light, normalX, normalY, normalZ);
                }
            }
        }
    }

    public record Polygon(Vertex[] vertices, Vector3fc normal) {
        public Polygon(final Vertex[] vertices, final float u0, final float v0, final float u1, final float v1, final float xTexSize, final float yTexSize, final boolean mirror, final Direction direction) {
            this(remap(vertices, u0, v0, u1, v1, xTexSize, yTexSize, mirror), new Vector3f(mirror ? -direction.getStepX() : direction.getStepX(), direction.getStepY(), direction.getStepZ()));
        }

        private static Vertex[] remap(final Vertex[] vertices, final float u0, final float v0, final float u1, final float v1, final float xTexSize, final float yTexSize, final boolean mirror) {
            final Vertex[] result = new Vertex[]{
                vertices[0].remap(u1 / xTexSize, v0 / yTexSize),
                vertices[1].remap(u0 / xTexSize, v0 / yTexSize),
                vertices[2].remap(u0 / xTexSize, v1 / yTexSize),
                vertices[3].remap(u1 / xTexSize, v1 / yTexSize)
            };
            if (mirror) {
                for (int i = 0; i < result.length / 2; i++) {
                    final Vertex swap = result[i];
                    result[i] = result[result.length - 1 - i];
                    result[result.length - 1 - i] = swap;
                }
            }
            return result;
        }
    }

    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex remap(final float u, final float v) {
            return new Vertex(this.x, this.y, this.z, u, v);
        }

        public float worldX() {
            return this.x / 16.0F;
        }

        public float worldY() {
            return this.y / 16.0F;
        }

        public float worldZ() {
            return this.z / 16.0F;
        }
    }
}
