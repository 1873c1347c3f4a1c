// Working replacement of the packet library's CustomModelData1_21_4: the lists of floats, flags, strings and colours a model selects on.
package com.viaversion.viaversion.api.minecraft.item.data;

import java.util.Arrays;

public record CustomModelData1_21_4(float[] floats, boolean[] booleans, String[] strings, int[] colors) {

    @Override
    public boolean equals(final Object o) {
        return o instanceof CustomModelData1_21_4 other && Arrays.equals(this.floats, other.floats) && Arrays.equals(this.booleans, other.booleans)
            && Arrays.equals(this.strings, other.strings) && Arrays.equals(this.colors, other.colors);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{this.floats, this.booleans, this.strings, this.colors});
    }
}
