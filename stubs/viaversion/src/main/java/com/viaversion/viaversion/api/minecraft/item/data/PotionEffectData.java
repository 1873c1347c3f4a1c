// Working replacement of the packet library's PotionEffectData: an effect's amplifier, duration, flags and hidden weaker instance.
package com.viaversion.viaversion.api.minecraft.item.data;

public record PotionEffectData(int amplifier, int duration, boolean ambient, boolean showParticles, boolean showIcon, PotionEffectData hiddenEffect) {
}
