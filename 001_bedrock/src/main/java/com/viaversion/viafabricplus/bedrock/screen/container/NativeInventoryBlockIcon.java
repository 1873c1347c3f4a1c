/*
 * Adjusts the baked GUI quads of block items for native inventory icons and answers lighting
 * questions about them. `quads` is the entry point: items in `BLOCK_SHADED` come back unchanged,
 * but their quad object is recorded so that `blockShaded` can later report it. Other items seen at
 * exactly the Java block GUI rotation, except those in `NATIVE_JAVA_TOP`, go through
 * `turnCubeTop`, which is cached per quads instance in `TURNED`. `turnCubeTop` only rewrites
 * geometry that forms a full unit cube, changing just the UVs of its top face.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class NativeInventoryBlockIcon {
    /**
     * Compared with `equals`, so only an exact float match on all three angles triggers turning.
     */
    private static final Vector3fc JAVA_BLOCK_VIEW = new Vector3f(30F, 225F, 0F);
    private static final Set<Item> NATIVE_JAVA_TOP = Set.of(
        Items.LOOM,
        Items.CRAFTER,
        Items.COMMAND_BLOCK,
        Items.CHAIN_COMMAND_BLOCK,
        Items.REPEATING_COMMAND_BLOCK
    );
    /**
     * The keys are weak, so a cache entry is dropped once its source quads are unreachable. Guava
     * weak keys compare by identity, so equal but distinct `ItemQuads` instances are cached
     * separately.
     */
    private static final Map<ItemQuads, ItemQuads> TURNED = new MapMaker().weakKeys().makeMap();
    private static final Set<Item> BLOCK_SHADED = Set.of(
        Items.LECTERN,
        Items.STONECUTTER,
        Items.GRINDSTONE,
        Items.COMPOSTER,
        Items.END_PORTAL_FRAME,
        Items.SCULK_SENSOR,
        Items.CALIBRATED_SCULK_SENSOR,
        Items.ANVIL,
        Items.CHIPPED_ANVIL,
        Items.DAMAGED_ANVIL,
        Items.SCAFFOLDING,
        Items.AZALEA,
        Items.FLOWERING_AZALEA
    );
    /**
     * Holds the same identity-based weak semantics as `TURNED`; membership here is the only marker
     * that `blockShaded` reads.
     */
    private static final Set<ItemQuads> BLOCK_SHADED_QUADS = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    private NativeInventoryBlockIcon() {
    }

    /**
     * The block-shaded check runs first, so those items are never turned, even at the Java block
     * view.
     */
    public static ItemQuads quads(Item item, Vector3fc guiRotation, ItemQuads quads) {
        if (BLOCK_SHADED.contains(item)) {
            BLOCK_SHADED_QUADS.add(quads);
            return quads;
        }
        if (!JAVA_BLOCK_VIEW.equals(guiRotation) || NATIVE_JAVA_TOP.contains(item)) return quads;
        // The first call for a quads instance computes and stores the turned quads; later calls
        // return the stored result, which may be the same instance when the quads are not a full
        // cube.
        return TURNED.computeIfAbsent(quads, NativeInventoryBlockIcon::turnCubeTop);
    }

    public static boolean blockShaded(ItemQuads quads) {
        return BLOCK_SHADED_QUADS.contains(quads);
    }

    /**
     * `&&` binds tighter than `||`. A block item counts only when its default state emits light
     * above 1, so an emission of 1 gives false.
     */
    public static boolean unshaded(Item item) {
        return item == Items.DRAGON_EGG
            || item instanceof BlockItem block
            && block.getBlock().defaultBlockState().getLightEmission() > 1;
    }

    // Only full unit cubes get their top face UVs rotated; anything else is returned unchanged.
    static ItemQuads turnCubeTop(ItemQuads quads) {
        // Each quad must be a full face with a direction not seen before. Two quads facing the
        // same way make `add` return false, and the original quads are kept.
        var faces = EnumSet.noneOf(Direction.class);
        for (var quad : quads.all()) {
            if (!fullFace(quad) || !faces.add(quad.direction())) return quads;
        }
        // All six directions must be present. For example, five full faces leave the quads
        // unchanged.
        if (faces.size() != Direction.values().length) return quads;
        // Keyed by instance, so the same `BakedQuad` object is swapped wherever it appears in the
        // three lists below.
        var turned = new IdentityHashMap<BakedQuad, BakedQuad>();
        for (var quad : quads.all()) {
            // The top quad keeps its positions but takes its UVs two places further round the
            // vertex order (vertex 0 gets UV2, vertex 1 gets UV3, and so on). For vertices in
            // winding order, this turns the top texture by half a turn.
            turned.put(quad, quad.direction() != Direction.UP ? quad : new BakedQuad(
                quad.position0(),
                quad.position1(),
                quad.position2(),
                quad.position3(),
                quad.packedUV2(),
                quad.packedUV3(),
                quad.packedUV0(),
                quad.packedUV1(),
                quad.direction(),
                quad.materialInfo()
            ));
        }
        // The `all`, `solid` and `translucent` lists are rebuilt separately so that each keeps its
        // own order and membership, with only the top quad replaced.
        return new ItemQuads(
            replace(quads.all(), turned),
            replace(quads.solid(), turned),
            replace(quads.translucent(), turned)
        );
    }

    private static List<BakedQuad> replace(List<BakedQuad> quads, Map<BakedQuad, BakedQuad> turned) {
        return quads.stream().map(quad -> turned.getOrDefault(quad, quad)).toList();
    }

    /**
     * Axis ordinals X, Y and Z line up with the vector component indices 0, 1 and 2. The bounding
     * box of the four vertices must sit flat on the face's plane (1 for a positive direction, 0
     * for a negative one) and span 0 to 1 on the other two axes. For UP, y must be about 1 at both
     * ends, while x and z run from 0 to 1.
     */
    private static boolean fullFace(BakedQuad quad) {
        final int across = quad.direction().getAxis().ordinal();
        final float plane = quad.direction().getAxisDirection() == Direction.AxisDirection.POSITIVE
            ? 1F
            : 0F;
        var min = new Vector3f(Float.MAX_VALUE);
        var max = new Vector3f(-Float.MAX_VALUE);
        for (int i = 0; i < 4; i++) {
            min.min(quad.position(i));
            max.max(quad.position(i));
        }
        for (int axis = 0; axis < 3; axis++) {
            final float low = axis == across ? plane : 0F;
            final float high = axis == across ? plane : 1F;
            if (!near(min.get(axis), low) || !near(max.get(axis), high)) return false;
        }
        return true;
    }

    private static boolean near(float value, float target) {
        // A tolerance of 1E-4 absorbs float rounding in the baked positions.
        return Math.abs(value - target) < 1E-4F;
    }
}
