package net.draberia.viabedrock.api.chunk;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;

/**
 * A block entity as the Bedrock server sent it, at its position in the world. It has no Java
 * type id (-1) until a BlockEntityRewriter turns it into a Java block entity.
 */
public record BedrockBlockEntity(BlockPosition position, CompoundTag tag) implements BlockEntity {

    /**
     * The x and z within the chunk, x in the high four bits.
     */
    @Override
    public byte packedXZ() {
        return (byte) ((this.position.x() & 15) << 4 | this.position.z() & 15);
    }

    @Override
    public short y() {
        return (short) this.position.y();
    }

    @Override
    public int typeId() {
        return -1;
    }

}
