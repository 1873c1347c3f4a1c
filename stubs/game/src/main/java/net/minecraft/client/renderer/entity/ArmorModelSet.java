// Stand-in for the game's client class ArmorModelSet (plain).
package net.minecraft.client.renderer.entity;

import java.util.function.Function;
import net.minecraft.world.entity.EquipmentSlot;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public T get(final EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> this.head;
            case CHEST -> this.chest;
            case LEGS -> this.legs;
            case FEET -> this.feet;
            default -> throw new IllegalStateException("No armor model for " + slot);
        };
    }

    public <U> ArmorModelSet<U> map(final Function<? super T, ? extends U> mapper) {
        return new ArmorModelSet<>(mapper.apply(this.head), mapper.apply(this.chest), mapper.apply(this.legs), mapper.apply(this.feet));
    }
}
