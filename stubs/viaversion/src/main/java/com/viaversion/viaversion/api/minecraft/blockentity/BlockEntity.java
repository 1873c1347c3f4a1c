// Working replacement of the packet library's BlockEntity: a block entity in a chunk section column, by packed x/z and y.
package com.viaversion.viaversion.api.minecraft.blockentity;

import com.viaversion.nbt.tag.CompoundTag;

public interface BlockEntity {

    /** Packs section-relative x and z (0-15) into one byte, x in the high nibble. */
    static byte pack(final int sectionX, final int sectionZ) {
        return (byte) ((sectionX & 15) << 4 | sectionZ & 15);
    }

    default byte sectionX() {
        return (byte) (this.packedXZ() >> 4 & 15);
    }

    default byte sectionZ() {
        return (byte) (this.packedXZ() & 15);
    }

    byte packedXZ();

    short y();

    int typeId();

    CompoundTag tag();

    BlockEntity withTypeId(int typeId);
}
