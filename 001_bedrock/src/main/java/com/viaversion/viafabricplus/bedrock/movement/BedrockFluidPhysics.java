/*
 * Bedrock-style fluid rules for the player: bubble-column speed, conditions to start, keep or cap
 * swimming and to suppress the liquid jump, head-in-water and lava detection, and flowing-current
 * contact. Each method is a static query on the level or on plain values, mostly in float
 * arithmetic. currentContact tests lava inside lavaInteractionBox first, then water inside a box
 * the caller supplies, and reports cells only when that fluid flows.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class BedrockFluidPhysics {
    private BedrockFluidPhysics() {
    }

    public static float bubbleColumnY(final double motionY, final boolean descending, final boolean surface) {
        final float current = (float) motionY;
        // Upward pull adds 0.06 per tick, or 0.1 at the surface, capped at 0.7 or 1.8. Downward
        // pull subtracts 0.03, floored at -0.3, or -0.9 at the surface. E.g. motion 0.68 rising
        // below the surface becomes 0.7.
        final float accelerated = current + (descending ? -0.03F : surface ? 0.1F : 0.06F);
        return descending
            ? Math.max(surface ? -0.9F : -0.3F, accelerated)
            : Math.min(surface ? 1.8F : 0.7F, accelerated);
    }

    public static BlockPos aboveBodyCenter(final AABB body) {
        // Takes the float center of the body and returns the block one above it.
        return BlockPos.containing(
            (float) body.minX + ((float) body.maxX - (float) body.minX) * 0.5F,
            (float) body.minY + ((float) body.maxY - (float) body.minY) * 0.5F,
            (float) body.minZ + ((float) body.maxZ - (float) body.minZ) * 0.5F
        ).above();
    }

    public static boolean shouldCapSwimming(final double lookingY, final boolean headInWater) {
        // Swimming is capped only when looking upward with the head out of water.
        return lookingY > 0.0 && !headInWater;
    }

    /**
     * Whether the head position lies below the water surface of the block containing it.
     */
    public static boolean isHeadInWater(final BlockGetter level, final Vec3 headPosition) {
        final BlockPos pos = BlockPos.containing((float) headPosition.x, (float) headPosition.y, (float) headPosition.z);
        final FluidState state = level.getFluidState(pos);
        if (!state.is(FluidTags.WATER)) {
            return false;
        }

        // Falling water maps to 8 and other water to 8 minus its amount, so a source gives 0.
        final int level8 = state.getValue(FlowingFluid.FALLING) ? 8 : 8 - state.getAmount();
        return (float) headPosition.y < waterSurface(pos.getY(), level8);
    }

    public static float waterSurface(final int blockY, final int level8) {
        // Levels 0 to 7 become 1 to 8 and level 8 wraps to 1, so sources and falling water reach
        // blockY + 1, while level 4 gives blockY + 1 - 4/9, about blockY + 0.556.
        final int cappedLevel = level8 < 8 ? level8 + 1 : 1;
        return blockY + 1 - (cappedLevel / 9.0F - 0.11111111F);
    }

    /**
     * Whether the liquid jump is suppressed: swimming with the head out of water, or mid swim transition.
     */
    public static boolean shouldSuppressLiquidJump(
        final float previousSwimAmount,
        final boolean swimming,
        final boolean headInWater
    ) {
        // A previous swim amount strictly between 0 and 1 suppresses the jump even when the player
        // is not swimming.
        return (swimming && !headInWater) || (previousSwimAmount > 0.0F && previousSwimAmount < 1.0F);
    }

    /**
     * Whether a swimmer at the surface keeps swimming, judged by the steepness of the look vector.
     */
    public static boolean canRemainSwimmingAtSurface(final Vec3 lookVector) {
        final float x = (float) lookVector.x;
        final float z = (float) lookVector.z;
        // The squared length of the horizontal part goes through acos and is scaled to degrees.
        // The swimmer keeps swimming at 45 or less, or whenever the look is level or downward.
        final float pitch = (float) Math.acos(x * x + z * z) * 57.295776F;
        return pitch <= 45.0F || lookVector.y <= 0.0;
    }

    public static boolean canStartSwimming(
        final double lookingY,
        final boolean breathingInAir,
        final boolean airAboveBodyCenter
    ) {
        // Swimming may start when the look's upward part is below 0.15, or at any angle when the
        // player is neither breathing air nor has air above the body center.
        return lookingY < 0.15000000596046448 || (!breathingInAir && !airAboveBodyCenter);
    }

    public static boolean isInLava(final BlockGetter level, final AABB hitbox) {
        final AABB box = lavaInteractionBox(hitbox);
        // Lava in any block overlapping the inset box counts, with the floored max corner
        // included.
        for (final BlockPos pos : BlockPos.betweenClosed(
            Mth.floor(box.minX),
            Mth.floor(box.minY),
            Mth.floor(box.minZ),
            Mth.floor(box.maxX),
            Mth.floor(box.maxY),
            Mth.floor(box.maxZ)
        )) {
            if (level.getFluidState(pos).is(FluidTags.LAVA)) {
                return true;
            }
        }
        return false;
    }

    public static @Nullable CurrentContact currentContact(
        final BlockGetter level,
        final AABB hitbox,
        final AABB waterInteractionBox
    ) {
        final FluidCells lava = fluidCells(level, lavaInteractionBox(hitbox), FluidTags.LAVA);
        // Lava takes precedence over water: if any lava cell is touched, water is never examined,
        // and still lava returns null.
        if (!lava.cells.isEmpty()) {
            return lava.flowing ? new CurrentContact(FluidTags.LAVA, lava.cells) : null;
        }

        final FluidCells water = fluidCells(level, waterInteractionBox, FluidTags.WATER);
        return water.flowing ? new CurrentContact(FluidTags.WATER, water.cells) : null;
    }

    private static FluidCells fluidCells(final BlockGetter level, final AABB box, final TagKey<Fluid> fluid) {
        final int minX = Mth.floor(box.minX);
        final int minY = Mth.floor(box.minY);
        final int minZ = Mth.floor(box.minZ);
        final int maxX = Mth.floor(box.maxX);
        final int maxY = Mth.floor(box.maxY);
        final int maxZ = Mth.floor(box.maxZ);

        final List<BlockPos> cells = new ArrayList<>();
        boolean flowing = false;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    final BlockPos pos = new BlockPos(x, y, z);
                    final FluidState state = level.getFluidState(pos);
                    if (!state.is(fluid)) {
                        continue;
                    }
                    cells.add(pos);
                    // A cell marks the contact as flowing when it is not a source. It also does so
                    // when it lies on an X or Z edge of the box and its outward neighbour holds
                    // non-source fluid of the same kind.
                    flowing = flowing
                        || !state.isSource()
                        || x == minX && isFlowing(level, pos.west(), fluid)
                        || x == maxX && isFlowing(level, pos.east(), fluid)
                        || z == minZ && isFlowing(level, pos.north(), fluid)
                        || z == maxZ && isFlowing(level, pos.south(), fluid);
                }
            }
        }
        return new FluidCells(cells, flowing);
    }

    private static boolean isFlowing(final BlockGetter level, final BlockPos pos, final TagKey<Fluid> fluid) {
        final FluidState state = level.getFluidState(pos);
        return state.is(fluid) && !state.isSource();
    }

    /**
     * The fluid tag and every cell of that fluid inside the interaction box.
     */
    public record CurrentContact(TagKey<Fluid> fluid, List<BlockPos> cells) {
    }

    private record FluidCells(List<BlockPos> cells, boolean flowing) {
    }

    /**
     * The body inset by 0.1 horizontally and 0.4 vertically, collapsed to its center on any axis that would invert.
     */
    public static AABB lavaInteractionBox(final AABB hitbox) {
        float minX = (float) hitbox.minX + 0.1F;
        float maxX = (float) hitbox.maxX - 0.1F;
        float minY = (float) hitbox.minY + 0.4F;
        float maxY = (float) hitbox.maxY - 0.4F;
        float minZ = (float) hitbox.minZ + 0.1F;
        float maxZ = (float) hitbox.maxZ - 0.1F;

        // Collapsing to the midpoint keeps the box valid for bodies narrower than 0.2 or shorter
        // than 0.8.
        if (minX > maxX) {
            minX = maxX = ((float) hitbox.minX + (float) hitbox.maxX) * 0.5F;
        }
        if (minY > maxY) {
            minY = maxY = ((float) hitbox.minY + (float) hitbox.maxY) * 0.5F;
        }
        if (minZ > maxZ) {
            minZ = maxZ = ((float) hitbox.minZ + (float) hitbox.maxZ) * 0.5F;
        }

        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The body inset vertically by 0.4, or by half its height when it is shorter than 0.8.
     */
    public static AABB interactionBox(final AABB hitbox) {
        // E.g. a body 0.6 tall is inset by 0.3 at each end, which leaves a flat box at its middle
        // height.
        final double verticalInset = Math.min(0.4, hitbox.getYsize() * 0.5);
        return new AABB(
            hitbox.minX,
            hitbox.minY + verticalInset,
            hitbox.minZ,
            hitbox.maxX,
            hitbox.maxY - verticalInset,
            hitbox.maxZ
        );
    }
}
