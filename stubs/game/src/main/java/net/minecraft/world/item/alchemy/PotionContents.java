// Stand-in for the game's record net.minecraft.world.item.alchemy.PotionContents.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public PotionContents(final Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        final List<MobEffectInstance> effects = new ArrayList<>();
        this.potion.ifPresent(holder -> effects.addAll(holder.value().getEffects()));
        effects.addAll(this.customEffects);
        return effects;
    }

    public static Optional<Integer> getColorOptional(final Iterable<MobEffectInstance> effects) {
        int red = 0;
        int green = 0;
        int blue = 0;
        int weight = 0;
        for (final MobEffectInstance effect : effects) {
            if (!effect.isVisible()) continue;
            final int color = effect.getEffect().value().getColor();
            final int count = effect.getAmplifier() + 1;
            red += count * ARGB.red(color);
            green += count * ARGB.green(color);
            blue += count * ARGB.blue(color);
            weight += count;
        }
        return weight == 0 ? Optional.empty() : Optional.of(ARGB.color(red / weight, green / weight, blue / weight));
    }
}
