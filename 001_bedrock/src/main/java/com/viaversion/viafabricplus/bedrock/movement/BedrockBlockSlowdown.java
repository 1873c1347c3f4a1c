/*
 * Scales horizontal ground speed on soul sand as Bedrock does. The player overload checks ground
 * contact and probes the block 0.1 below the feet through groundPos. It then reads Soul Speed from
 * the boots and passes the flags to the pure overload, which alone applies the factor.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Bedrock's block-specific horizontal slowdown factors.
 */
public final class BedrockBlockSlowdown {
    public static final float SOUL_SAND_GROUND_SPEED = 0.543991F;

    private static final float GROUND_DEPTH = -0.1F;
    private static final double INSIDE_DEFLATION = 0.000009999999747378752;

    private BedrockBlockSlowdown() {
    }

    public static float groundSpeed(
        final float baseSpeed,
        final boolean onGround,
        final boolean soulSandBelow,
        final boolean soulSpeed
    ) {
        // Only standing on soul sand without Soul Speed slows the player; e.g. a base speed of 0.1
        // becomes about 0.0544.
        return onGround && soulSandBelow && !soulSpeed
            ? baseSpeed * SOUL_SAND_GROUND_SPEED
            : baseSpeed;
    }

    public static float groundSpeed(final LocalPlayer player, final float baseSpeed) {
        if (!player.onGround()) {
            return baseSpeed;
        }

        final BlockPos slowdownPosition = groundPos(player.getX(), player.getY(), player.getZ());
        final boolean soulSandBelow = player.level().getBlockState(slowdownPosition).is(Blocks.SOUL_SAND);
        if (!soulSandBelow) {
            return baseSpeed;
        }
        // The enchantment lookup throws if the registry lacks Soul Speed, and it runs only after
        // soul sand was found below.
        final Holder.Reference<Enchantment> soulSpeed = player.level().registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .getOrThrow(Enchantments.SOUL_SPEED);
        final boolean hasSoulSpeed = EnchantmentHelper.getItemEnchantmentLevel(
            soulSpeed,
            player.getItemBySlot(EquipmentSlot.FEET)
        ) > 0;
        return groundSpeed(baseSpeed, true, true, hasSoulSpeed);
    }

    public static BlockPos groundPos(final double x, final double y, final double z) {
        // Y is rounded to float before the offset, so y 64.0 probes 63.9, which is the block at
        // 63.
        return BlockPos.containing(x, (float) y + GROUND_DEPTH, z);
    }

    public static boolean touches(final AABB box, final BlockPos position) {
        // Shrinking the box first stops a box that merely touches a block face from counting as
        // touching it.
        return box.deflate(INSIDE_DEFLATION).intersects(new AABB(position));
    }
}
