/*
 * Wraps the offset function that BlockBehaviour.Properties.offsetType installs. When the selected
 * target version equals BEDROCK_LATEST, offsets come from BedrockBlockOffsets; otherwise the Java
 * function is used. The version is checked each time an offset is evaluated, not when the
 * properties are built, so changing the target version affects blocks that already exist.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.block.BedrockBlockOffsets;

import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.Properties.class)
public abstract class MixinBlockBehaviour_Properties {

    @Shadow
    private BlockBehaviour.OffsetFunction offsetFunction;

    @Inject(method = "offsetType", at = @At("RETURN"))
    private void fixBlockOffsets(final BlockBehaviour.OffsetType type, final CallbackInfoReturnable<BlockBehaviour.Properties> cir) {
        // NONE leaves the function untouched, so blocks without an offset never get the wrapper.
        if (type == BlockBehaviour.OffsetType.NONE) return;

        // Captures the function offsetType just set. The lambda must call this copy, because by
        // then the field holds the wrapper itself, and reading the field would make the wrapper
        // call itself.
        final BlockBehaviour.OffsetFunction javaOffset = offsetFunction;

        offsetFunction = (blockState, blockPos) -> {
            if (!ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
                return javaOffset.evaluate(blockState, blockPos);
            }

            // The instanceof test comes first so that getValue(AGE) is never asked of a block that
            // has no such property. Only bamboo stalks at age 1 set this flag.
            final boolean bambooAge1 = blockState.getBlock() instanceof BambooStalkBlock && blockState.getValue(BambooStalkBlock.AGE) == 1;

            return BedrockBlockOffsets.offset(blockPos, type, blockState.getBlock() instanceof BambooStalkBlock, bambooAge1);
        };
    }

}
