/*
 * Runs the vanilla anvil rules on two cases, a material repair and an enchanted-book merge. Item
 * names are looked up from a small id table, and no item has tags.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.model.BedrockItem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AnvilRulesTest {

    private static final Map<Integer, String> NAMES = Map.of(1, "minecraft:diamond_sword", 2, "minecraft:diamond", 3, "minecraft:enchanted_book");
    /**
     * Resolves names from NAMES by numeric identifier and gives every item an empty tag list.
     */
    private static final AnvilRules.Items ITEMS = new AnvilRules.Items() {
        @Override public String id(final BedrockItem item) { return NAMES.get(item.identifier()); }
        @Override public List<String> tags(final BedrockItem item) { return List.of(); }
    };

    @Test
    void shippedRulesRepairWithMaterialsAndMergeBooks() {
        final BedrockItem sword = new BedrockItem(1);
        final CompoundTag worn = new CompoundTag();
        worn.putInt("Damage", 800);
        sword.setTag(worn);
        // A diamond restores a quarter of 1562 (390): 800 takes three diamonds.
        final AnvilRules.Preview repaired = AnvilRules.vanilla().preview(sword, new BedrockItem(2, (short) 0, (byte) 5), null, ITEMS);
        // Two diamonds restore 780, which is short of 800, so a third is consumed and the damage
        // ends at 0.
        assertEquals(3, repaired.consumed());
        assertEquals(0, repaired.result().tag().getInt("Damage"));

        final BedrockItem book = new BedrockItem(3);
        final CompoundTag sharpness = new CompoundTag();
        // One enchantment entry, id 9 at level 2, inside the book's "ench" list.
        sharpness.putShort("id", (short) 9);
        sharpness.putShort("lvl", (short) 2);
        final CompoundTag bookTag = new CompoundTag();
        bookTag.put("ench", new ListTag<>(List.of(sharpness)));
        book.setTag(bookTag);
        // A plain sword combined with that book costs 2 and uses up the single book.
        final AnvilRules.Preview enchanted = AnvilRules.vanilla().preview(new BedrockItem(1), book, null, ITEMS);
        assertEquals(2, enchanted.cost());
        assertEquals(1, enchanted.consumed());
    }

}
