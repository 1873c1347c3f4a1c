// Stand-in for the game library's GpuFormat (plain, no GPU/window/sound).
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(4),
    RGB32_FLOAT(12),
    RG32_FLOAT(8),
    RG16_SINT(4),
    R32_FLOAT(4);

    private final int size;

    GpuFormat(final int size) {
        this.size = size;
    }

    public int size() {
        return this.size;
    }
}
