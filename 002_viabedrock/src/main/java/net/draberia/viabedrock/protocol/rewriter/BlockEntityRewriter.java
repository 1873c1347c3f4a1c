package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntityImpl;

import java.util.Map;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.protocol.rewriter.blockentity.CauldronBlockEntityRewriter;
import net.draberia.viabedrock.protocol.rewriter.blockentity.ChiseledBookshelfBlockEntityRewriter;
import net.draberia.viabedrock.protocol.rewriter.blockentity.StructureBlockBlockEntityRewriter;

/**
 * Turns Bedrock block entities into Java block entities, by the id in their tag.
 */
public final class BlockEntityRewriter {

    /**
     * The rewriters by Bedrock block entity id, each with the Java block entity type id it gives.
     */
    private static final Map<String, Entry> REWRITERS = Map.of(
        "Bell", new Entry(31, (user, bell) -> new BlockEntityImpl(bell.packedXZ(), bell.y(), -1, new CompoundTag())),
        "Cauldron", new Entry(-1, new CauldronBlockEntityRewriter()),
        "ChiseledBookshelf", new Entry(39, new ChiseledBookshelfBlockEntityRewriter()),
        "StructureBlock", new Entry(21, new StructureBlockBlockEntityRewriter())
    );

    private BlockEntityRewriter() {
    }

    /**
     * The Java block entity, or null when there is none: an unknown id, a block entity without
     * tag, or one that Java shows without a block entity (such as a cauldron, whose liquid goes
     * out as a payload).
     */
    public static BlockEntity toJava(final UserConnection user, final int bedrockBlockState, final BedrockBlockEntity bedrockBlockEntity) {
        if (bedrockBlockEntity.tag() == null) return null;
        final Entry entry = REWRITERS.get(bedrockBlockEntity.tag().getString("id", ""));
        if (entry == null) return null;
        final BlockEntity javaBlockEntity = entry.rewriter.toJava(user, bedrockBlockEntity);
        if (javaBlockEntity == null || javaBlockEntity.typeId() != -1) return javaBlockEntity;
        return new BlockEntityImpl(javaBlockEntity.packedXZ(), javaBlockEntity.y(), entry.javaTypeId, javaBlockEntity.tag());
    }

    private record Entry(int javaTypeId, Rewriter rewriter) {
    }

    /**
     * Rewrites one kind of block entity. It may leave the Java type id at -1 for toJava to fill in.
     */
    public interface Rewriter {

        BlockEntity toJava(UserConnection user, BedrockBlockEntity bedrockBlockEntity);

        /**
         * Copies a value under a new key when it has the expected tag type.
         */
        default void copy(final CompoundTag from, final CompoundTag to, final String fromKey, final String toKey, final Class<? extends Tag> type) {
            final Tag value = from.get(fromKey);
            if (type.isInstance(value)) {
                to.put(toKey, value.copy());
            }
        }

    }

}
