package com.viaversion.viafabricplus.bedrock.render.shapes;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.PrimitiveShapesMessage;

/**
 * Server-sent primitive shapes, drawn through {@link Gizmos} in world space and rebased onto a live
 * Java entity's position when attached. Lines are clipped to the shape's own {@code maxRenderDistance}
 * (0 or less = no limit).
 */
public final class BedrockPrimitiveShapes {
    /** Line width passed to every shape gizmo. */
    static final float LINE_WIDTH = 1f;

    /**
     * This map is not synchronized. Iteration follows insertion order, which sets the draw order.
     */
    private static final Long2ObjectMap<PrimitiveShapesMessage.Shape> SHAPES = new Long2ObjectLinkedOpenHashMap<>();

    private BedrockPrimitiveShapes() {
    }

    public static void accept(final PrimitiveShapesMessage message) {
        // apply runs later on the client thread, so the map is not changed from the calling
        // thread.
        Minecraft.getInstance().execute(() -> apply(message));
    }

    static void apply(final PrimitiveShapesMessage message) {
        // Steps run as clear, then removals, then shown shapes. A message can therefore clear and
        // repopulate at once, and a shape both removed and shown stays stored.
        if (message.clear()) SHAPES.clear();
        for (final long id : message.removed()) SHAPES.remove(id);
        // A shown shape replaces any entry with the same id.
        for (final PrimitiveShapesMessage.Shape shape : message.shown()) {
            SHAPES.put(shape.id(), shape);
        }
    }

    public static void clear() {
        // This clear runs immediately on the calling thread, not through execute.
        SHAPES.clear();
    }

    static int size() {
        return SHAPES.size();
    }

    /** Submits line gizmos for every stored shape that has an origin and is within its render distance. */
    public static void collect(final float partialTick) {
        final Minecraft client = Minecraft.getInstance();
        // Without a level nothing is drawn, but stored shapes are kept.
        if (SHAPES.isEmpty() || client.level == null) return;
        final Vec3 camera = client.gameRenderer.mainCamera().position();
        final IntFunction<Entity> entities = client.level::getEntity;
        for (final PrimitiveShapesMessage.Shape shape : SHAPES.values()) {
            final Vec3 origin = origin(shape, entities, partialTick);
            // Skip shapes whose attached entity is missing or that lie beyond their render distance.
            if (origin == null || !inRange(shape, origin, camera)) continue;
            // Any alpha sent with the shape is discarded.
            final int color = opaque(shape.argb());
            final float[] lines = shape.lines();
            // Each segment is six floats: start and end offsets from the origin.
            for (int i = 0; i + 5 < lines.length; i += 6) {
                Gizmos.line(
                        origin.add(lines[i], lines[i + 1], lines[i + 2]),
                        origin.add(lines[i + 3], lines[i + 4], lines[i + 5]),
                        color, LINE_WIDTH);
            }
        }
    }

    /** World origin the shape renders at: the attached Java entity's interpolated position plus the offset
     * when attached, else the offset as an absolute world position. {@code null} when the shape is
     * entity-attached but no live Java entity matches. */
    static Vec3 origin(final PrimitiveShapesMessage.Shape shape, final IntFunction<Entity> entities, final float partialTick) {
        final Vec3 offset = new Vec3(shape.x(), shape.y(), shape.z());
        // -1 marks a shape that is not attached to an entity.
        if (shape.attachedJavaId() == -1) return offset;
        final Entity entity = entities.apply(shape.attachedJavaId());
        return entity != null && !entity.isRemoved() ? entity.getPosition(partialTick).add(offset) : null;
    }

    /** Lines cull against {@code maxRenderDistance} (0 or less = no limit). */
    static boolean inRange(final PrimitiveShapesMessage.Shape shape, final Vec3 origin, final Vec3 camera) {
        final float max = shape.maxRenderDistance();
        // Distances are compared squared in double; a shape exactly at the limit is culled.
        return max <= 0 || origin.distanceToSqr(camera) < (double) max * (double) max;
    }

    // Forces the alpha byte of the shape color to 0xff.
    static int opaque(final int argb) {
        return argb | 0xFF000000;
    }
}
