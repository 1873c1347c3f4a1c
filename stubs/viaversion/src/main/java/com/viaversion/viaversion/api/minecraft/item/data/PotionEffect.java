// Working replacement of the packet library's PotionEffect: an effect's registry id and its data.
package com.viaversion.viaversion.api.minecraft.item.data;

public record PotionEffect(int effect, PotionEffectData effectData) {
}
