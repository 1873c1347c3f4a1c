/*
 * Read-only accessors for five settings: two booleans, two int modes and a float seconds value.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IBedrockStructureBlockSettings {
    boolean viaFabricPlusBedrock$removeBlocks();

    int viaFabricPlusBedrock$redstoneSaveMode();

    int viaFabricPlusBedrock$animationMode();

    float viaFabricPlusBedrock$animationSeconds();

    boolean viaFabricPlusBedrock$waterlog();
}
