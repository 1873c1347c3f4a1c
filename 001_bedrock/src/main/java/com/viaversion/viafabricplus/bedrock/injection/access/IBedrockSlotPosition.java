package com.viaversion.viafabricplus.bedrock.injection.access;

/**
 * Moves a slot to another place in its screen.
 */
public interface IBedrockSlotPosition {
    void viaFabricPlusBedrock$setX(int x);

    void viaFabricPlusBedrock$setY(int y);
}
