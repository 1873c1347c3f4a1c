/*
 * Checks that an item stack's Bedrock can-place block list becomes the Java CAN_PLACE_ON
 * component. The session knows one item, stone under id 300, and one block state, white wool, so
 * the group name resolves to that single block and the expected holder set has exactly one id.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.BedrockItem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ItemAdventureModeTest {

    @Test
    void blockListsOfAStackBecomeItsJavaAdventurePredicates() {
        final TranslatorSession session = new TranslatorSession();
        session.items(Map.of("minecraft:stone", 300), name -> null);
        final BlockState wool = new BlockState("minecraft:white_wool", Map.of());
        session.user.put(new BlockStateRewriter(session.user, List.of(wool), List.of()));
        final BedrockItem stone = new BedrockItem(300);
        // "wool" is a group: its white member is the one block the session knows.
        stone.setCanPlace(new String[]{"wool"});
        // ItemRewriter is fetched from the user, where the session set it up, after the block
        // state rewriter was put there.
        final var data = session.user.get(ItemRewriter.class).javaItem(stone).dataContainer();
        assertArrayEquals(new int[]{140}, data.get(StructuredDataKey.CAN_PLACE_ON).predicates()[0].holderSet().ids());
        // Only the place list was set, so no break predicate appears.
        assertNull(data.get(StructuredDataKey.CAN_BREAK));
    }

}
