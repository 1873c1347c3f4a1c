package net.draberia.viabedrock.protocol.rewriter.item;

import com.viaversion.viaversion.api.minecraft.HolderSet;
import com.viaversion.viaversion.api.minecraft.data.StructuredData;
import com.viaversion.viaversion.api.minecraft.data.predicate.DataComponentMatchers;
import com.viaversion.viaversion.api.minecraft.data.predicate.DataComponentPredicate;
import com.viaversion.viaversion.api.minecraft.item.data.AdventureModePredicate;
import com.viaversion.viaversion.api.minecraft.item.data.BlockPredicate;
import com.viaversion.viaversion.libs.fastutil.ints.IntCollection;
import com.viaversion.viaversion.libs.fastutil.ints.IntOpenHashSet;
import com.viaversion.viaversion.libs.fastutil.ints.IntSet;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

/**
 * Converts the adventure-mode block lists carried by item data between the Bedrock and Java forms.
 */
public final class AdventureModeBlocks {

    private AdventureModeBlocks() {
    }

    /**
     * Whether the resolved block list contains the given block identifier. An empty list or a missing block allows nothing.
     */
    public static boolean allows(final String[] names, final String blockIdentifier, final Function<String[], Set<String>> resolve) {
        // An empty list returns before resolve is called, so no lookup happens for it. A null
        // identifier can never match any name.
        if (names.length == 0 || blockIdentifier == null) {
            return false;
        }
        return resolve.apply(names).contains(blockIdentifier);
    }

    /**
     * Every block the list allows, as a Java predicate - or {@code null} when the list is empty or no listed block converts.
     */
    public static AdventureModePredicate predicate(final String[] names, final Function<String[], Set<String>> resolve, final Function<String, IntCollection> javaBlocksOf) {
        if (names.length == 0) {
            return null;
        }
        final IntSet javaBlocks = new IntOpenHashSet();
        // Several names may resolve to the same block. The set holds each block once.
        for (final String block : resolve.apply(names)) {
            final IntCollection ids = javaBlocksOf.apply(block);
            // Blocks with no Java equivalent give null and are skipped, not treated as an error.
            if (ids != null) {
                javaBlocks.addAll(ids);
            }
        }
        if (javaBlocks.isEmpty()) {
            return null; // allows nothing, same as an empty array
        }
        // Sorted for a deterministic order.
        final int[] ids = javaBlocks.toIntArray();
        Arrays.sort(ids);
        // Only the block set is constrained. Properties and NBT are null and both matcher arrays
        // are empty, so any state of a listed block matches.
        final BlockPredicate predicate = new BlockPredicate(HolderSet.of(ids), null, null, new DataComponentMatchers(new StructuredData[0], new DataComponentPredicate[0]));
        return new AdventureModePredicate(new BlockPredicate[]{predicate});
    }
}
