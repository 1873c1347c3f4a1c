/*
 * Rebuilds a chiseled bookshelf block entity for Java from its Bedrock NBT. toJava converts the
 * Items list with the connection's ItemRewriter through rewriteBooks, and passes
 * LastInteractedSlot to copy under the Java key last_interacted_slot. The result reuses the
 * Bedrock packed XZ and Y with a type of -1.
 */
package net.draberia.viabedrock.protocol.rewriter.blockentity;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntityImpl;

import java.util.function.UnaryOperator;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.protocol.rewriter.BlockEntityRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

public class ChiseledBookshelfBlockEntityRewriter implements BlockEntityRewriter.Rewriter {

    @Override
    public BlockEntity toJava(final UserConnection user, final BedrockBlockEntity bedrockBlockEntity) {
        final CompoundTag bedrockTag = bedrockBlockEntity.tag();
        final CompoundTag javaTag = new CompoundTag();

        // The list is used only when its elements are compounds; a missing or differently typed
        // list leaves Items out of the Java tag.
        if (bedrockTag.get("Items") instanceof ListTag<?> items && CompoundTag.class.equals(items.getElementType())) {
            final ItemRewriter itemRewriter = user.get(ItemRewriter.class);
            javaTag.put("Items", rewriteBooks((ListTag<CompoundTag>) items, itemRewriter::javaItem));
        }
        copy(bedrockTag, javaTag, "LastInteractedSlot", "last_interacted_slot", IntTag.class);

        return new BlockEntityImpl(bedrockBlockEntity.packedXZ(), bedrockBlockEntity.y(), -1, javaTag);
    }

    /**
     * Example: with three Bedrock entries where the second converts to null, the result holds two
     * items with Slot 0 and Slot 2.
     */
    static ListTag<CompoundTag> rewriteBooks(final ListTag<CompoundTag> bedrockItems, final UnaryOperator<CompoundTag> javaItem) {
        final ListTag<CompoundTag> javaItems = new ListTag<>(CompoundTag.class);
        // The list index of a Bedrock item is its bookshelf slot
        for (int slot = 0; slot < bedrockItems.size(); slot++) {
            final CompoundTag item = javaItem.apply(bedrockItems.get(slot));
            // Entries the converter returns as null are dropped, but later entries keep their own
            // index as slot.
            if (item != null) {
                item.put("Slot", new ByteTag((byte) slot));
                javaItems.add(item);
            }
        }

        return javaItems;
    }

}
