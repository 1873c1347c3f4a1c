/*
 * Checks that block states reserved in the shared BedrockProtocol.MAPPINGS get Java block-state
 * definitions pointing at their assigned models. Reserving registers the carrier block with its
 * states, and CustomBlockStateDefinitions.create then writes one variant per state, keyed by its
 * properties, under the block's name.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Map;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.BedrockProtocol;

import org.junit.jupiter.api.Test;

class CustomBlockStateDefinitionsTest {

    @Test
    void aReservedBlockShowsItsAssignedModelAlsoWhenWaterlogged() {
        final BlockState dry = new BlockState("viabedrock:carrier_test", Map.of("waterlogged", "false"));
        final BlockState wet = dry.withProperty("waterlogged", "true");
        final Map<BlockState, Integer> states = Map.of(dry, 40000, wet, 40001);
        // As the client does once its carrier blocks are registered.
        BedrockProtocol.MAPPINGS.reserveJavaBlockStates(Map.of("viabedrock:carrier_test", 40000), states, "viabedrock:block/empty");
        // Only the dry state's id, 40000, was given with the block name, yet the waterlogged state
        // counts as reserved too.
        assertTrue(CustomBlockStateDefinitions.reserved(wet));

        // The model map names only 40000, and the expected JSON shows the waterlogged variant,
        // 40001, reusing that same model.
        final Map<String, JsonObject> definitions = CustomBlockStateDefinitions.create(states, Map.of(40000, "viabedrock:block/custom_0"));
        assertEquals(JsonParser.parseString("{\"variants\":{\"waterlogged=false\":{\"model\":\"viabedrock:block/custom_0\"},"
            + "\"waterlogged=true\":{\"model\":\"viabedrock:block/custom_0\"}}}"), definitions.get("viabedrock:carrier_test"));
    }

}
