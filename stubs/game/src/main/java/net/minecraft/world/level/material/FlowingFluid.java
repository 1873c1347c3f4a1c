// Stand-in for the game's class net.minecraft.world.level.material.FlowingFluid: source and flowing kinds of one fluid.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Only states and the source/flowing pairing are kept, while the game's flowing fluids also spread
 * and tick.
 */
public class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;
    private final boolean source;
    private FlowingFluid other;

    FlowingFluid(final Set<TagKey<Fluid>> tags, final boolean source) {
        super(tags, source ? new BooleanProperty[]{FALLING} : new net.minecraft.world.level.block.state.properties.Property<?>[]{FALLING, LEVEL});
        this.source = source;
    }

    static void pair(final FlowingFluid source, final FlowingFluid flowing) {
        source.other = flowing;
        flowing.other = source;
    }

    public Fluid getSource() {
        return this.source ? this : this.other;
    }

    public Fluid getFlowing() {
        return this.source ? this.other : this;
    }

    public FluidState getSource(final boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }

    public FluidState getFlowing(final int level, final boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, level).setValue(FALLING, falling);
    }

    @Override
    public boolean isSame(final Fluid other) {
        return other == this || other == this.other;
    }

    @Override
    public boolean isSource(final FluidState state) {
        return this.source;
    }

    @Override
    public int getAmount(final FluidState state) {
        return this.source ? 8 : state.getValue(LEVEL);
    }
}
