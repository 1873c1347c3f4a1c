/*
 * Rebuilds a BedrockItem from a saved NBT compound, using a three-item registry and a context stub
 * in which no block resolves, so only the item path runs. A stack can be restored from its Name,
 * from a legacy numeric id looked up in SavedItemStack's legacy table, or as the empty stack when
 * the name is not in the registry.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SavedItemStackTest {

    /**
     * The three ids here, 0, 54 and 304, are the ones the assertions expect to get back.
     */
    private static final ItemRegistry REGISTRY = new ItemRegistry(new ItemEntry[]{
        new ItemEntry("minecraft:air", 0, false, null),
        new ItemEntry("minecraft:chest", 54, false, null),
        new ItemEntry("minecraft:diamond", 304, true, null)
    });

    /**
     * Every block lookup returns null, an empty string or false, so no stack is given a block.
     */
    private static final SavedItemStack.Context CONTEXT = new SavedItemStack.Context() {
        @Override public ItemRegistry registry() { return REGISTRY; }
        @Override public ItemStackHeader.Block associatedBlock(final NativeItemDefinitions.Definition<?> definition, final short auxiliary) { return null; }
        @Override public ItemStackHeader.Block serializedBlock(final CompoundTag tag) { return null; }
        @Override public String blockIdentifier(final ItemStackHeader.Block block) { return ""; }
        @Override public boolean isBlockGroup(final String identifier) { return false; }
    };

    @Test
    void savedStacksRestoreByNameOrLegacyId() {
        final CompoundTag named = new CompoundTag();
        named.putString("Name", "minecraft:diamond");
        // A Count byte of -1 is read unsigned: the byte 0xFF becomes 255, as asserted below.
        named.putByte("Count", (byte) -1);
        final BedrockItem diamonds = SavedItemStack.read(named, CONTEXT, SavedItemStack.Target.ITEM_STACK);
        assertEquals(304, diamonds.identifier());
        assertEquals(255, diamonds.amount());

        // Numeric ids of old saves go through the legacy table: 54 is the chest.
        final CompoundTag legacy = new CompoundTag();
        legacy.putShort("id", (short) 54);
        legacy.putByte("Count", (byte) 2);
        // The ITEM_INSTANCE target resolves the legacy id just as ITEM_STACK resolves a name.
        assertEquals(54, SavedItemStack.read(legacy, CONTEXT, SavedItemStack.Target.ITEM_INSTANCE).identifier());
        // The legacy table maps 54 to the name that the registry lists under id 54.
        assertEquals("minecraft:chest", SavedItemStack.legacyIdentifier((short) 54));

        final CompoundTag unknown = new CompoundTag();
        unknown.putString("Name", "minecraft:nothing");
        // A name the registry does not know gives the empty stack instead of an exception.
        assertTrue(SavedItemStack.read(unknown, CONTEXT, SavedItemStack.Target.ITEM_STACK).isEmpty());
    }

}
