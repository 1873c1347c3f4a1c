/*
 * Decides whether a face of a custom block is drawn by testing each of its culling rules against
 * the block on the side the rule names. A block whose visual id has no culling definition is
 * always visible. Otherwise the first rule that hides the face makes visible return false. A
 * neighbour counts as opaque when its custom properties say it occludes; a neighbour without
 * custom properties uses the game's isSolidRender instead.
 */
package com.viaversion.viafabricplus.bedrock.block;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockProperties;

public final class BedrockCustomCulling {
    private BedrockCustomCulling() {
    }

    public static boolean visible(final BlockGetter level, final BlockPos pos, final BlockState state, final List<CustomBlockCulling.Rule> rules) {
        final Map<Integer, CustomBlockCulling.Definition> definitions = BedrockCustomBlockResources.currentCulling();
        final CustomBlockCulling.Definition own = definitions.get(BedrockCarrierBlock.visualId(state));
        if (own == null) {
            return true;
        }
        for (final CustomBlockCulling.Rule rule : rules) {
            // Maps the rule's direction by enum name, so its names must match the game's Direction
            // constants or valueOf throws.
            final Direction direction = Direction.valueOf(rule.direction().name());
            final BlockState neighbor = level.getBlockState(pos.relative(direction));
            final CustomBlockCulling.Definition other = definitions.get(BedrockCarrierBlock.visualId(neighbor));
            final CustomBlockProperties physical = BedrockCustomBlockResources.current().get(BedrockCarrierBlock.visualId(neighbor));
            final boolean opaque = physical != null ? physical.occluding() : neighbor.isSolidRender();
            if (hidden(own, other, opaque, rule)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A full, opaque neighbour wins first. Otherwise a neighbour without a culling definition
     * never hides the face, and the rule's condition decides.
     */
    static boolean hidden(
        final CustomBlockCulling.Definition own,
        final CustomBlockCulling.Definition other,
        final boolean fullAndOpaque,
        final CustomBlockCulling.Rule rule
    ) {
        // A full, opaque neighbour culls regardless of the rule's condition or a culling definition.
        if (rule.cullAgainstFullAndOpaque() && fullAndOpaque) {
            return true;
        }
        if (other == null) {
            return false;
        }
        return switch (rule.condition()) {
            // An empty identifier never matches, so two blocks lacking one do not cull each other;
            // the same holds for empty permutations.
            case SAME_BLOCK -> !own.identifier().isEmpty() && own.identifier().equals(other.identifier());
            case SAME_BLOCK_PERMUTATION -> !own.permutation().isEmpty() && own.permutation().equals(other.permutation());
            // The undefined culling layer is excluded, so blocks that only share that default
            // layer are not culled against each other.
            case SAME_CULLING_LAYER -> !own.layer().isEmpty() &&
                !own.layer().equals("minecraft:culling_layer.undefined") &&
                own.layer().equals(other.layer());
            // Both blocks must declare a culling face toward each other, and
            // CustomBlockCulling.covers then compares this face's slice with the neighbour's
            // opposite slice.
            case DEFAULT -> own.directions().contains(rule.direction()) &&
                other.directions().contains(rule.direction().opposite()) &&
                CustomBlockCulling.covers(
                    own.slice(rule.direction()),
                    other.slice(rule.direction().opposite())
                );
        };
    }
}
