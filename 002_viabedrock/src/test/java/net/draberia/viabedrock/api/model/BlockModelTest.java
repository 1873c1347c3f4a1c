/*
 * Exercises the block model in isolation: NativeBlockView is fed Reset, Section, Dictionary and
 * Update messages and asked for block names, a NativeBlockSection is grown one state at a time,
 * custom block properties are encoded, decoded and offset, and fence and face lighting results are
 * compared with fixed numbers. The last case uses a helper that records which neighbour cells
 * sampleVertices queries.
 */
package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Blocks: the native block view, custom block properties with their random offset, fence shapes
 * and custom face lighting.
 */
class BlockModelTest {

    @Test
    void nativeSectionsUpdatesAndNamesGiveTheBlockAtAPosition() {
        final NativeBlockView view = new NativeBlockView();
        view.accept(new NativeBlockIdentifiers.Reset(0, -64, 384, 0, "1.21.0"));
        // A section holding only state 0 gets state 5 at the index for (1, 66, 2); the Section
        // message installs it and the Dictionary maps 5 to stone.
        final NativeBlockSection stone = new NativeBlockSection(new int[]{0}, new long[0]).with(NativeBlockSection.index(1, 66, 2), 5);
        view.accept(new NativeBlockIdentifiers.Section(0, 0, 0, 4, 0, stone));
        view.accept(new NativeBlockIdentifiers.Dictionary(0, List.of(
            new NativeBlockIdentifiers.Name(5, "minecraft:stone", Map.of(), -1, 0.6F, NativeBlockGeometry.EMPTY),
            new NativeBlockIdentifiers.Name(7, "minecraft:dirt", Map.of(), -1, 0.6F, NativeBlockGeometry.EMPTY))));
        assertEquals("minecraft:stone", view.block(1, 66, 2));
        // A cell never written keeps state 0, which the view names minecraft:air although the
        // dictionary has no entry for it.
        assertEquals("minecraft:air", view.block(0, 66, 0));

        // The update sets dirt at (3, 70, 4) and leaves the stone set earlier untouched.
        view.accept(new NativeBlockIdentifiers.Update(0, new BlockPosition(3, 70, 4), 0, 7));
        assertEquals("minecraft:dirt", view.block(3, 70, 4));
        assertEquals("minecraft:stone", view.block(1, 66, 2));
        // Another dimension's update is not applied.
        view.accept(new NativeBlockIdentifiers.Update(1, new BlockPosition(1, 66, 2), 0, 7));
        assertEquals("minecraft:stone", view.block(1, 66, 2));
    }

    @Test
    void aSectionKeepsEveryBlockWhileItsPaletteGrows() {
        NativeBlockSection section = new NativeBlockSection(new int[]{0}, new long[0]);
        // Forty distinct states, 3 to 120, go to forty distinct cells: x is state % 16 and y is
        // state / 16, so state 17 lands at (1, 1, 15).
        for (int state = 1; state <= 40; state++) {
            section = section.with(NativeBlockSection.index(state % 16, state / 16, 15), state * 3);
        }
        for (int state = 1; state <= 40; state++) {
            assertEquals(state * 3, section.state(NativeBlockSection.index(state % 16, state / 16, 15)));
        }
        // A cell never written still reads 0 after the palette has grown.
        assertEquals(0, section.state(NativeBlockSection.index(15, 15, 0)));
    }

    @Test
    void customBlockPropertiesReachTheClientAndMoveByTheRandomOffset() {
        // min and max are both 0.25, so the x offset is 0.25 at every position.
        final CompoundTag range = new CompoundTag();
        range.putFloat("min", 0.25F);
        range.putFloat("max", 0.25F);
        final CompoundTag x = new CompoundTag();
        x.put("range", range);
        final CompoundTag component = new CompoundTag();
        component.put("x", x);
        final CustomBlockVisual visual = new CustomBlockVisual("test:lamp", 42, "test:lamp", "{}", "opaque",
            List.of(new CustomBlockVisual.Box(0, 0, 0, 1, 0.5, 1)), List.of(new CustomBlockVisual.Box(0, 0, 0, 1, 1, 1)), false, 12, 0,
            Map.of("up", "test:lamp"), Map.of("up", "opaque"), CustomBlockOffset.fromComponent(component));

        final Map<Integer, CustomBlockProperties> decoded = CustomBlockProperties.decode(CustomBlockProperties.encode(List.of(visual)));
        assertEquals(Map.of(42, CustomBlockProperties.of(visual)), decoded);
        // Collision uses the first box list, 0.5 high: at block (10, 64, -3) it spans x 10.25 to
        // 11.25, y 64 to 64.5 and z -3 to -2.
        assertEquals(List.of(new CustomBlockVisual.Box(10.25, 64, -3, 11.25, 64.5, -2)), decoded.get(42).collisionBoxesAt(10, 64, -3));

        final CompoundTag steps = new CompoundTag();
        final CompoundTag stepRange = new CompoundTag();
        stepRange.putFloat("min", 0F);
        stepRange.putFloat("max", 0.3F);
        steps.put("range", stepRange);
        // A 0 to 0.3 range in 4 steps allows z offsets 0, 0.1, 0.2 and 0.3; rounding to one
        // decimal absorbs float error before comparison.
        steps.putInt("steps", 4);
        final CompoundTag stepped = new CompoundTag();
        stepped.put("z", steps);
        final CustomBlockOffset offset = CustomBlockOffset.fromComponent(stepped);
        final Set<Float> seen = new HashSet<>();
        for (int block = 0; block < 64; block++) {
            final CustomBlockOffset.Offset at = offset.at(block, 64, block * 7);
            // The same position must give the same offset each time, and x stays 0 because only z
            // was configured.
            assertEquals(at, offset.at(block, 64, block * 7));
            assertEquals(0F, at.x());
            seen.add(Math.round(at.z() * 10F) / 10F);
        }
        // Across 64 positions more than one step must appear.
        assertTrue(Set.of(0F, 0.1F, 0.2F, 0.3F).containsAll(seen) && seen.size() > 1);
    }

    @Test
    void aFenceCollidesHigherThanItsOutlineAndReachesItsConnections() {
        final BedrockFenceGeometry fence = new BedrockFenceGeometry(true, false, false, true);
        // With two of the four flags true there are three collision boxes; the collision top 65.5
        // lies 1.5 above the block base, while the outline stops at 65.
        assertEquals(3, fence.collisionBoxes(2, 64, 5).size());
        assertEquals(65.5F, fence.collisionBoxes(2, 64, 5).getFirst().maxY());
        assertEquals(new BedrockFenceGeometry.Box(2F, 64F, 5F, 2.625F, 65F, 5.625F), fence.outline(2, 64, 5));
    }

    @Test
    void faceLightingShadesByOcclusionAndFacing() {
        final CustomBlockLighting lighting = CustomBlockLighting.fromJson(new CustomBlockLighting(0.5F, true).json());
        assertEquals(new CustomBlockLighting(0.5F, true), lighting);
        assertEquals(0.8F * 0.5F, lighting.shade(0.6F, 0.5F), 1.0E-6F);
        assertEquals(0.6F, new CustomBlockLighting(1F, false).shade(0.6F, 0.5F), 1.0E-6F);
        // Expects the larger value in each packed field: 15 over 3 in the field at bit 20 and 7
        // over 2 at bit 4.
        assertEquals(15 << 20 | 7 << 4, CustomBlockLighting.maximumLight(15 << 20, 7 << 4, 3 << 20 | 2 << 4, 0));
        assertEquals(0.5F, CustomBlockLighting.directional(0F, -1F, 0F, 0F, 0F, 0.5F, 1F, 0F, 0F), 1.0E-6F);
    }

    /**
     * The corner cell one step along x, below and toward the face (offset {2, 0, 0}) depends on
     * the cells between it and the centre: {1, 0, 0}, {2, 1, 0} and {2, 0, 1}. It is sampled
     * while any of them is open and skipped once all are opaque, whatever the opposite side is.
     */
    @Test
    void aCornerCellIsSampledByTheCellsBetweenItAndTheCentre() {
        // A face at z 0 facing -z has its centre cell at (0, 0, -1); offset {a, b, c} is the cell
        // (a - 1, b - 1, c - 2).
        final float[][] face = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}};
        final float[] direction = {0, 0, -1};
        // Offset {2, 0, 0} maps to (2 - 1, 0 - 1, 0 - 2) = (1, -1, -2).
        final List<Integer> corner = List.of(1, -1, -2);

        // The opposite side's cells {1, 0, 1}, {0, 1, 0} and {0, 0, 1} are opaque.
        assertTrue(sampled(face, direction, Set.of(List.of(0, -1, -1), List.of(-1, 0, -2), List.of(-1, -1, -1))).contains(corner));
        // Its own cells {1, 0, 0}, {2, 1, 0} and {2, 0, 1} are opaque.
        assertFalse(sampled(face, direction, Set.of(List.of(0, -1, -2), List.of(1, 0, -2), List.of(1, -1, -1))).contains(corner));
    }

    /**
     * Records each cell the sampler asks about and answers with light 15 << 4 and 1F, marking the
     * cell opaque only when it is in the given set.
     */
    private static Set<List<Integer>> sampled(final float[][] face, final float[] direction, final Set<List<Integer>> opaque) {
        final Set<List<Integer>> sampled = new HashSet<>();
        CustomBlockFaceLighting.sampleVertices(face, direction, (x, y, z) -> {
            sampled.add(List.of(x, y, z));
            return new CustomBlockFaceLighting.Sample(15 << 4, 1F, opaque.contains(List.of(x, y, z)));
        });
        return sampled;
    }

}
