/*
 * Gives each chunk section a slot for a cached ParticleBlockCollisions.Cached value and exposes it
 * through the getter and setter of the Cache interface. The slot is cleared at the start of
 * setBlockState and at the start of read. Any cached collision data built from the old contents is
 * therefore never reused after a block change or a full section reload.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.ParticleBlockCollisions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelChunkSection.class)
public abstract class MixinLevelChunkSectionCollisions implements ParticleBlockCollisions.Cache {

    /**
     * Null means nothing is cached for this section; it starts null and returns to null on every
     * change.
     */
    @Unique
    private ParticleBlockCollisions.Cached viaFabricPlusBedrock$largeCollisions;

    @Override
    public ParticleBlockCollisions.Cached viaFabricPlusBedrock$largeCollisions() {
        return viaFabricPlusBedrock$largeCollisions;
    }

    @Override
    public void viaFabricPlusBedrock$largeCollisions(final ParticleBlockCollisions.Cached collisions) {
        viaFabricPlusBedrock$largeCollisions = collisions;
    }

    /**
     * Used only as a hook that runs at the head of setBlockState; the block write then continues
     * with its own argument.
     */
    @ModifyVariable(method = "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"), argsOnly = true)
    private BlockState forgetLargeCollisions(final BlockState state) {
        viaFabricPlusBedrock$largeCollisions = null;
        // The state is returned unchanged, so the block that gets written is not affected.
        return state;
    }

    /**
     * read replaces the whole section from packet data, so every earlier cached value is dropped.
     */
    @Inject(method = "read", at = @At("HEAD"))
    private void forgetLargeCollisionsOnRead(final FriendlyByteBuf buffer, final CallbackInfo ci) {
        viaFabricPlusBedrock$largeCollisions = null;
    }

}
