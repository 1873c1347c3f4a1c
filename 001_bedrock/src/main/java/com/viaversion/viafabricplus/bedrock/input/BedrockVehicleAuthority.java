/*
 * Decides whether the server or the client drives a ridden vehicle's movement.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public final class BedrockVehicleAuthority {
    private BedrockVehicleAuthority() {
    }

    public static boolean serverMoves(final Entity vehicle) {
        // Only boats and tamed, saddled native horses are client-driven. Every other entity is
        // server-moved.
        return !(vehicle instanceof AbstractBoat) && (!(vehicle instanceof AbstractHorse horse)
            || !BedrockHorseMovement.isNativeHorse(horse) || !horse.isTamed() || !horse.isSaddled());
    }
}
