/*
 * Copies JSON trees between the game's Gson and the Gson bundled under the ViaVersion libs
 * package. It checks that a round trip returns an equal tree and that nesting beyond
 * GsonTrees.MAX_DEPTH is refused.
 */
package com.viaversion.viafabricplus.bedrock.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class GsonTreesTest {

    /**
     * A tree copied to the packet library's Gson and back is the same tree, and a long number
     * keeps all its digits.
     */
    @Test
    void treesCopyBothWaysWithoutLosingNumberDigits() {
        // 12345678901234567890 lies beyond the long range, so the digit check shows the copy does
        // not narrow it to a long.
        final JsonElement tree = JsonParser.parseString("{\"a\":[1,2.5,true,null,\"x\"],\"big\":12345678901234567890}");
        final com.viaversion.viaversion.libs.gson.JsonElement copy = GsonTrees.toViaVersion(tree);
        assertEquals("12345678901234567890", copy.getAsJsonObject().get("big").getAsString());
        assertEquals(tree, GsonTrees.toMinecraft(copy));
    }

    @Test
    void nestingDeeperThanTheLimitFails() {
        JsonArray deep = new JsonArray();
        // Wrapping one empty array MAX_DEPTH times gives MAX_DEPTH + 1 levels of nesting, which
        // the conversion must reject.
        for (int depth = 1; depth <= GsonTrees.MAX_DEPTH; depth++) {
            final JsonArray outer = new JsonArray();
            outer.add(deep);
            deep = outer;
        }
        // A final copy so the lambda can capture it.
        final JsonArray tooDeep = deep;
        assertThrows(IllegalArgumentException.class, () -> GsonTrees.toViaVersion(tooDeep));
    }
}
