/*
 * Once BlockColors.getTintSources has built its list, the result for water cauldron states is
 * replaced with what BedrockCauldronLiquids.tint derives from that list. All other block states
 * keep the vanilla tint sources.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockCauldronLiquids;

import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockColors.class)
public abstract class MixinBlockColorsCauldron {
    @Inject(method = "getTintSources", at = @At("RETURN"), cancellable = true)
    private void colorNativeCauldronLiquids(final BlockState state, final CallbackInfoReturnable<List<BlockTintSource>> cir) {
        // Only WATER_CAULDRON is matched; lava and powder snow cauldrons are separate blocks and
        // are not affected.
        if (state.is(Blocks.WATER_CAULDRON)) {
            cir.setReturnValue(BedrockCauldronLiquids.tint(cir.getReturnValue()));
        }
    }
}
