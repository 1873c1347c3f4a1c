// Working replacement of the packet library's PotionContents: potion id, custom colour, custom effects and custom name.
package com.viaversion.viaversion.api.minecraft.item.data;

import java.util.Arrays;
import java.util.Objects;

public record PotionContents(Integer potion, Integer customColor, PotionEffect[] customEffects, String customName) {

    @Override
    public boolean equals(final Object o) {
        return o instanceof PotionContents other && Objects.equals(this.potion, other.potion) && Objects.equals(this.customColor, other.customColor)
            && Arrays.equals(this.customEffects, other.customEffects) && Objects.equals(this.customName, other.customName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.potion, this.customColor, Arrays.hashCode(this.customEffects), this.customName);
    }
}
