package net.draberia.viabedrock.protocol.model;

import java.util.List;

/**
 * What the item registry knows about one definition: stacking, item tags, the block it places
 * (null for none) and how it animates.
 */
public record ItemDefinitionProperties(ItemStackingProperties stacking, List<String> tags, String associatedBlock, ItemAnimationData animation) {
}
