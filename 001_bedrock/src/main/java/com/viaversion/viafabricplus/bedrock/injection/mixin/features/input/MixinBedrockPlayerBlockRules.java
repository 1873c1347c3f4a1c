package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The server's mode rules on the local player's blocks: passing through them and mining them.
 */
@Mixin(Player.class)
public abstract class MixinBedrockPlayerBlockRules {

    /**
     * Each tick the player passes through blocks as the server's no-clip ability says while the
     * server's mode owns it, else as a spectator does.
     */
    @ModifyExpressionValue(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;isSpectator()Z", ordinal = 0))
    private boolean viaFabricPlusBedrock$nativeNoClip(final boolean spectator) {
        return BedrockPlayerModes.noClip((Player) (Object) this, spectator);
    }

    /**
     * Without the server's mine ability a block is mined only with an item that may break it.
     */
    @ModifyReturnValue(method = "blockActionRestricted", at = @At("RETURN"))
    private boolean viaFabricPlusBedrock$nativeMining(final boolean restricted, final Level level, final BlockPos pos, final GameType gameType) {
        final ItemStack held = ((Player) (Object) this).getMainHandItem();
        return restricted || BedrockPlayerModes.miningRestricted((Player) (Object) this,
            !held.isEmpty() && held.canBreakBlockInAdventureMode(new BlockInWorld(level, pos, false)));
    }

}
