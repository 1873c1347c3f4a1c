/*
 * Groups two id maps and an empty model string; contains matches a state by its namespaced
 * identifier against blocks only.
 */
package net.draberia.viabedrock.api.model;

import java.util.Map;

public record ReservedJavaBlocks(Map<String, Integer> blocks, Map<BlockState, Integer> states,
                                 String emptyModel) {
    public boolean contains(final BlockState state) {
        return this.blocks.containsKey(state.namespacedIdentifier());
    }
}
