/*
 * Takes the keys and movement vector that a ClientInput holds after a poll, and writes them back
 * later, so that a replayed step sees the same input.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.ClientInputAccess;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/**
 * What one input poll produced: the keys and the movement vector.
 */
public record PhysicalInput(Input keyPresses, Vec2 moveVector) {

    public static PhysicalInput capture(final ClientInput input) {
        return new PhysicalInput(input.keyPresses, input.getMoveVector());
    }

    public void restore(final ClientInput input) {
        // keyPresses is assigned directly. The move vector is written through the
        // ClientInputAccess mixin accessor.
        input.keyPresses = this.keyPresses;
        ((ClientInputAccess) input).viaFabricPlusBedrock$setMoveVector(this.moveVector);
    }
}
