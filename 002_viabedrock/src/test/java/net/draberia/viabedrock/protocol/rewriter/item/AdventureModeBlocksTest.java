/*
 * Checks AdventureModeBlocks, which turns a Bedrock block-name list into one Java adventure-mode
 * predicate and answers whether a list allows a given block. Both calls take a resolver from names
 * to namespaced block ids, and predicate also takes a lookup from each id to its Java state ids.
 * The first test uses the small RESOLVE function below, and the second uses BlockRegistryNames so
 * that groups and aliases are expanded.
 */
package net.draberia.viabedrock.protocol.rewriter.item;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.minecraft.item.data.AdventureModePredicate;
import com.viaversion.viaversion.libs.fastutil.ints.IntList;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.draberia.viabedrock.api.chunk.blockstate.BlockRegistryNames;

import org.junit.jupiter.api.Test;

class AdventureModeBlocksTest {

    // Names resolve as the block registry does: "stone" gains its namespace, unknown names drop out.
    private static final Function<String[], Set<String>> RESOLVE = names -> {
        // A LinkedHashSet keeps first-seen order and collapses duplicates such as "stone" and
        // "minecraft:stone".
        final Set<String> resolved = new LinkedHashSet<>();
        Arrays.stream(names).map(name -> name.contains(":") ? name : "minecraft:" + name)
            .filter(name -> !name.equals("minecraft:unknown")).forEach(resolved::add);
        return resolved;
    };

    @Test
    void listedBlocksBecomeOneSortedJavaPredicate() {
        final Map<String, IntList> javaBlocks = Map.of("minecraft:stone", IntList.of(1), "minecraft:oak_log", IntList.of(140, 137));
        // oak_log's ids come unsorted (140 then 137) and stone is listed twice, yet the result is
        // one predicate holding 1, 137 and 140, sorted and each once.
        final AdventureModePredicate predicate = AdventureModeBlocks.predicate(new String[] {"oak_log", "stone", "unknown", "minecraft:stone"}, RESOLVE, javaBlocks::get);
        assertEquals(1, predicate.predicates().length);
        assertArrayEquals(new int[] {1, 137, 140}, predicate.predicates()[0].holderSet().ids());

        // A list whose blocks have no Java counterpart allows nothing.
        assertNull(AdventureModeBlocks.predicate(new String[] {"unknown"}, RESOLVE, javaBlocks::get));
        assertTrue(AdventureModeBlocks.allows(new String[] {"stone"}, "minecraft:stone", RESOLVE));
        // An empty list allows no block.
        assertFalse(AdventureModeBlocks.allows(new String[0], "minecraft:stone", RESOLVE));
    }

    @Test
    void theBlockRegistryResolvesGroupsAndAliasesForThePredicate() {
        // "wool" expands to its shipped colours up to the first the registry lacks; "grass" is an alias.
        final BlockRegistryNames names = new BlockRegistryNames(List.of("minecraft:white_wool", "minecraft:orange_wool", "minecraft:grass_block"));
        final Map<String, IntList> javaBlocks = Map.of("minecraft:white_wool", IntList.of(20), "minecraft:orange_wool", IntList.of(21), "minecraft:grass_block", IntList.of(8));
        // "Grass" is written with a capital letter and still resolves to grass_block.
        final AdventureModePredicate predicate = AdventureModeBlocks.predicate(new String[] {"wool", "Grass"}, names::restrictionBlocks, javaBlocks::get);
        // The ids are grass_block's 8 and the two wool colours' 20 and 21, in ascending order.
        assertArrayEquals(new int[] {8, 20, 21}, predicate.predicates()[0].holderSet().ids());
        // allows sees through the group: orange wool counts as a member of "wool".
        assertTrue(AdventureModeBlocks.allows(new String[] {"wool"}, "minecraft:orange_wool", names::restrictionBlocks));
    }

}
