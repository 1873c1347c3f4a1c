/*
 * Adds an AgeableMob's age to a PhysicalState snapshot, so replayed physics can restore it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.AgeableMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(AgeableMob.class)
public abstract class MixinAgeableMobPhysicalState implements PhysicalStateAccess.Age {

    @Shadow protected int age;

    /**
     * This is the key under which the builder stores the age and its restore callback.
     */
    private enum Field {
        AGE
    }

    /**
     * The lambda writes the shadowed field directly, so a restore sets the age and calls no
     * setter.
     */
    @Override
    public void captureAgePhysics(final PhysicalState.Builder state) {
        // The age decides baby dimensions, and with them the collision box.
        state.capture(Field.AGE, this.age, value -> this.age = value);
    }

}
