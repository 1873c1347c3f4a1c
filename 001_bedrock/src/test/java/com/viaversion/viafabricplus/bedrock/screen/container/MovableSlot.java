package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSlotPosition;

import net.minecraft.world.inventory.Slot;

/** A slot that screens may move, as the slot mixin allows. */
public final class MovableSlot extends Slot implements IBedrockSlotPosition {
    public MovableSlot(final int index) {
        super(index, 0, 0);
    }

    @Override
    public void viaFabricPlusBedrock$setX(final int x) {
        this.x = x;
    }

    @Override
    public void viaFabricPlusBedrock$setY(final int y) {
        this.y = y;
    }
}
