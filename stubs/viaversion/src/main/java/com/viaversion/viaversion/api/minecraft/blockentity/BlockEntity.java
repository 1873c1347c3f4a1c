// Working replacement of the packet library's BlockEntity: a block entity in a chunk section column, by packed x/z and y.
package com.viaversion.viaversion.api.minecraft.blockentity;

import com.viaversion.nbt.tag.CompoundTag;

public interface BlockEntity {

    byte packedXZ();

    short y();

    int typeId();

    CompoundTag tag();
}

