// Stand-in for the game's class net.minecraft.world.level.material.Fluids.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    /**
     * Nothing is registered here, while the game's Fluids registers each fluid by name.
     */
    public static final Fluid EMPTY = new Fluid(Set.of());
    public static final FlowingFluid WATER = new FlowingFluid(Set.of(FluidTags.WATER), true);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid(Set.of(FluidTags.WATER), false);
    public static final FlowingFluid LAVA = new FlowingFluid(Set.of(FluidTags.LAVA), true);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid(Set.of(FluidTags.LAVA), false);

    static {
        FlowingFluid.pair(WATER, FLOWING_WATER);
        FlowingFluid.pair(LAVA, FLOWING_LAVA);
    }

    private Fluids() {
    }
}
