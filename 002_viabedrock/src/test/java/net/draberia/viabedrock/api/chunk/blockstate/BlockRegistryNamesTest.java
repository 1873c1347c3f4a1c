/*
 * Checks that names built from three registered block ids resolve the alias "Grass", treat
 * minecraft:wool as a restriction group and expand "wool" to just the registered wool ids.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockRegistryNamesTest {

    @Test
    void shippedAliasesAndGroupsResolve() {
        // Only these three ids exist in the registry here.
        final BlockRegistryNames names = new BlockRegistryNames(List.of("minecraft:grass_block", "minecraft:white_wool", "minecraft:orange_wool"));
        assertEquals("minecraft:grass_block", names.resolve("Grass"));
        assertTrue(names.isRestrictionGroup("minecraft:wool"));
        // The group stops at the first member the registry does not know.
        assertEquals(Set.of("minecraft:white_wool", "minecraft:orange_wool"), names.restrictionBlocks(new String[]{"wool"}));
    }

}
