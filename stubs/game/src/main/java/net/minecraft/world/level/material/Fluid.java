// Stand-in for the game's class net.minecraft.world.level.material.Fluid.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultFluidState;

    protected Fluid(final Set<TagKey<Fluid>> tags, final Property<?>... properties) {
        this.tags = tags;
        final StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        builder.add(properties);
        this.stateDefinition = builder.create(Fluid::defaultFluidState, FluidState::new);
        this.defaultFluidState = this.stateDefinition.any();
    }

    public final FluidState defaultFluidState() {
        return this.defaultFluidState;
    }

    public StateDefinition<Fluid, FluidState> getStateDefinition() {
        return this.stateDefinition;
    }

    /**
     * Tags are the fixed set given at construction, while the game reads fluid tags from loaded
     * data.
     */
    public boolean is(final TagKey<Fluid> tag) {
        return this.tags.contains(tag);
    }

    public boolean isSame(final Fluid other) {
        return other == this;
    }

    public boolean isSource(final FluidState state) {
        return false;
    }

    public int getAmount(final FluidState state) {
        return 0;
    }

    public boolean isEmpty() {
        return this == Fluids.EMPTY;
    }
}
