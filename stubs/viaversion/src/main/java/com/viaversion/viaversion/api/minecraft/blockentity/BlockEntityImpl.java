// Working replacement of the packet library's BlockEntityImpl: the plain block entity record.
package com.viaversion.viaversion.api.minecraft.blockentity;

import com.viaversion.nbt.tag.CompoundTag;

public record BlockEntityImpl(byte packedXZ, short y, int typeId, CompoundTag tag) implements BlockEntity {

    public BlockEntityImpl(final byte packedXZ, final int y, final int typeId, final CompoundTag tag) {
        this(packedXZ, (short) y, typeId, tag);
    }

    @Override
    public BlockEntity withTypeId(final int typeId) {
        return typeId == this.typeId ? this : new BlockEntityImpl(this.packedXZ, this.y, typeId, this.tag);
    }
}
