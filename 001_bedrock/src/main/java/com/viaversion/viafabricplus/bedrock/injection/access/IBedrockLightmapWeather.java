package com.viaversion.viafabricplus.bedrock.injection.access;

/**
 * The weather of a client level that the Bedrock lightmap reads.
 */
public interface IBedrockLightmapWeather {
    /** The thunder level at the end of the tick, already scaled by rain as the level reports it. */
    float viaFabricPlusBedrock$thunder();

    /** The ticks left of a lightning flash of the sky; 0 without one. */
    int viaFabricPlusBedrock$skyFlash();
}
