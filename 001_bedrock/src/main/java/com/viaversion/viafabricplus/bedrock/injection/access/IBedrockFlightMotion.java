package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.world.phys.Vec3;

/**
 * Keeps the motion of a flying travel step, as it stood after collision, with the block friction
 * that step used, until the next step's flight input takes it.
 */
public interface IBedrockFlightMotion {
    void viaFabricPlusBedrock$captureFlightMotion(Vec3 motion, float friction);

    /**
     * The motion after Bedrock's flight drag, or null when no flying step ran since the last take.
     */
    Vec3 viaFabricPlusBedrock$takeFlightMotion();
}
