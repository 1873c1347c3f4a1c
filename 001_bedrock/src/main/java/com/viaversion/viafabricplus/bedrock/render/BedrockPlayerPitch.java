package com.viaversion.viafabricplus.bedrock.render;

/**
 * The pitch an interpolated avatar had before its latest interpolation step, so its pitch can be
 * drawn between that and the current one.
 */
public interface BedrockPlayerPitch {
    float previousPitch();
}
