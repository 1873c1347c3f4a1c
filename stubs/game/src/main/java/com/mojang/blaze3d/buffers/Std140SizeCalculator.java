// Stand-in for the game library's Std140SizeCalculator (plain, no GPU/window/sound).
package com.mojang.blaze3d.buffers;

/**
 * Sums std140 sizes with padding: a float then a vec4 gives 32 bytes.
 */
public class Std140SizeCalculator {
    private int size;

    private void align(final int alignment) {
        this.size = (this.size + alignment - 1) / alignment * alignment;
    }

    public Std140SizeCalculator putFloat() {
        this.align(4);
        this.size += 4;
        return this;
    }

    public Std140SizeCalculator putInt() {
        this.align(4);
        this.size += 4;
        return this;
    }

    public Std140SizeCalculator putVec2() {
        this.align(8);
        this.size += 8;
        return this;
    }

    public Std140SizeCalculator putVec4() {
        this.align(16);
        this.size += 16;
        return this;
    }

    public Std140SizeCalculator putMat4f() {
        this.align(16);
        this.size += 64;
        return this;
    }

    public int get() {
        return this.size;
    }
}
