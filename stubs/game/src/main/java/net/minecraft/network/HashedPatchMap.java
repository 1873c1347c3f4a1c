// Stand-in for the game's record net.minecraft.network.HashedPatchMap (its hash generator).
package net.minecraft.network;

import java.util.function.ToIntFunction;
import net.minecraft.world.item.ItemStack;

public final class HashedPatchMap {
    private HashedPatchMap() {
    }

    /**
     * The game's generator hashes components, not stacks.
     */
    @FunctionalInterface
    public interface HashGenerator extends ToIntFunction<ItemStack> {
        int apply(ItemStack stack);

        @Override
        default int applyAsInt(final ItemStack stack) {
            return apply(stack);
        }
    }
}
