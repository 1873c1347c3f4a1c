/*
 * Checks how inventory block icons get their quads. A helper builds a unit cube out of hand-made
 * faces whose top face can be made smaller. One test feeds a full cube through the icon code and
 * expects the top face's texture turned half a turn, with the other faces kept as the same
 * instances. The other test expects a cube with a partial top, the loom and a block-shaded item to
 * come back unchanged.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class NativeInventoryBlockIconTest {
    /**
     * Unit-square corners in order around a face; each pair gives the two in-plane coordinates of
     * one corner before scaling.
     */
    private static final int[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    /**
     * Builds one square face lying on the cube side that faces direction, with its in-plane extent
     * scaled by size. For example, UP with size 0.5 gives corners (0,1,0), (0.5,1,0), (0.5,1,0.5)
     * and (0,1,0.5).
     */
    private static BakedQuad face(final Direction direction, final float size) {
        // The axis ordinal (X, Y, Z as 0, 1, 2) picks which coordinate stays fixed on the face's
        // plane.
        final int across = direction.getAxis().ordinal();
        final float plane = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        final Vector3f[] corners = new Vector3f[4];
        for (int corner = 0; corner < 4; corner++) {
            final float[] position = new float[3];
            int inPlane = 0;
            for (int axis = 0; axis < 3; axis++) {
                // The fixed axis gets the plane value; the other two axes take the next corner
                // values in X, Y, Z order, so inPlane only advances on in-plane axes.
                position[axis] = axis == across ? plane : CORNERS[corner][inPlane++] * size;
            }
            corners[corner] = new Vector3f(position);
        }
        // The packed UVs are the distinct values 0 to 3, so a turn of the texture shows up as a
        // shift of these four values.
        return new BakedQuad(corners[0], corners[1], corners[2], corners[3], 0, 1, 2, 3, direction, null);
    }

    /**
     * One face per Direction; only the UP face uses topSize, so a topSize below 1 makes a model
     * whose top is not a full face.
     */
    private static ItemQuads cube(final float topSize) {
        final List<BakedQuad> quads = new ArrayList<>();
        for (final Direction direction : Direction.values()) {
            quads.add(face(direction, direction == Direction.UP ? topSize : 1));
        }
        // The same list is passed for both quad lists, so the solid() and all() views hold the
        // same faces.
        return new ItemQuads(quads, quads, List.of());
    }

    /**
     * A full cube seen from the Java block view gets its top texture turned by 180 degrees;
     * other faces stay as they are.
     */
    @Test
    void cubeIconsTurnTheirTopFace() {
        final ItemQuads cube = cube(1);
        final ItemQuads turned = NativeInventoryBlockIcon.quads(Items.DRAGON_EGG, new Vector3f(30, 225, 0), cube);
        final BakedQuad top = turned.solid().stream().filter(quad -> quad.direction() == Direction.UP).findFirst().orElseThrow();
        // A half turn moves each corner's UV two places on, so the UVs 0, 1, 2, 3 read 2, 3, 0, 1.
        assertEquals(List.of(2L, 3L, 0L, 1L), List.of(top.packedUV0(), top.packedUV1(), top.packedUV2(), top.packedUV3()));
        // Direction.values() starts with DOWN, so the first quad is the bottom face, which must be
        // the untouched original instance.
        assertSame(cube.all().getFirst(), turned.all().getFirst());
    }

    /**
     * A model whose top is not a full face is left alone, the loom keeps its Java top, and
     * block-shaded items are never turned but remembered as block-shaded.
     */
    @Test
    void partialModelsAndBlockShadedItemsAreNotTurned() {
        final ItemQuads slab = cube(0.5f);
        // A top of half size is not a full face, so turnCubeTop returns its input instance.
        assertSame(slab, NativeInventoryBlockIcon.turnCubeTop(slab));
        final ItemQuads loom = cube(1);
        assertSame(loom, NativeInventoryBlockIcon.quads(Items.LOOM, new Vector3f(30, 225, 0), loom));
        final ItemQuads lectern = cube(1);
        assertSame(lectern, NativeInventoryBlockIcon.quads(Items.LECTERN, new Vector3f(30, 225, 0), lectern));
        // The lectern is returned as is, but it must still be recorded as block-shaded.
        assertTrue(NativeInventoryBlockIcon.blockShaded(lectern));
    }
}
