package com.viaversion.viafabricplus.bedrock.appearance;

/**
 * Which arm or leg of a character a limb piece goes on.
 */
public enum BedrockLimbSide {
    BOTH,
    LEFT,
    RIGHT
}
