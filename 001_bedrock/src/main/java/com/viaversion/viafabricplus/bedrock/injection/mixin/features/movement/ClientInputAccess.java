/*
 * Exposes a setter for ClientInput's moveVector, so code outside the input classes can replace the
 * movement vector.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientInput.class)
public interface ClientInputAccess {
    @Accessor("moveVector")
    void viaFabricPlusBedrock$setMoveVector(Vec2 moveVector);
}
