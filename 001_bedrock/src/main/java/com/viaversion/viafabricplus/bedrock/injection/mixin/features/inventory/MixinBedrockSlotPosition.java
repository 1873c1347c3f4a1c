/*
 * Lets a Slot be moved after construction by shadowing its final x and y and making them writable
 * through IBedrockSlotPosition.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSlotPosition;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Slot.class)
public abstract class MixinBedrockSlotPosition implements IBedrockSlotPosition {

    @Shadow
    @Final
    @Mutable
    public int x;

    @Shadow
    @Final
    @Mutable
    public int y;

    @Override
    public void viaFabricPlusBedrock$setX(final int x) {
        this.x = x;
    }

    @Override
    public void viaFabricPlusBedrock$setY(final int y) {
        this.y = y;
    }

}
