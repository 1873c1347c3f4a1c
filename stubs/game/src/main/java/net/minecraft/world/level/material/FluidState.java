// Stand-in for the game's class net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(final Fluid owner, final Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() {
        return this.owner;
    }

    public boolean is(final TagKey<Fluid> tag) {
        return this.owner.is(tag);
    }

    public boolean is(final Fluid fluid) {
        return this.owner == fluid;
    }

    public boolean isSource() {
        return this.owner.isSource(this);
    }

    public boolean isEmpty() {
        return this.owner.isEmpty();
    }

    public int getAmount() {
        return this.owner.getAmount(this);
    }
}
