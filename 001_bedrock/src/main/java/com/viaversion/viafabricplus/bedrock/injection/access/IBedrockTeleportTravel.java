package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.movement.BedrockTeleportTravel;

/**
 * Gives the local player's teleport travel state.
 */
public interface IBedrockTeleportTravel {
    BedrockTeleportTravel viaFabricPlusBedrock$teleportTravel();
}
