/*
 * Declares one method that receives a boolean jumping flag.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IBedrockRidingJump {
    void viaFabricPlusBedrock$stepRidingJumpBeforeVehicle(boolean jumping);
}
