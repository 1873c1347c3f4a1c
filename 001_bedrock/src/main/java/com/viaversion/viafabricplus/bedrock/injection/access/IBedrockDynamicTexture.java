package com.viaversion.viafabricplus.bedrock.injection.access;

/**
 * Counts a texture's uploads, so copies made from its pixels know when they are stale.
 */
public interface IBedrockDynamicTexture {
    long bedrock$uploadGeneration();
}
