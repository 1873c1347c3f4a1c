/*
 * Exposes the implementer's PlayerPosture and accepts a posture through the dead-posture method.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.draberia.viabedrock.api.model.PlayerPosture;

public interface IBedrockPlayerPosture {
    PlayerPosture viaFabricPlusBedrock$posture();

    void viaFabricPlusBedrock$reportDeadPosture(PlayerPosture posture);
}
