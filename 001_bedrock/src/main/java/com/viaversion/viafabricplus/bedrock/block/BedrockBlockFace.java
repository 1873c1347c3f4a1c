package com.viaversion.viafabricplus.bedrock.block;

import java.util.List;

import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockLighting;

/**
 * The Bedrock extras a model face may carry: culling rules and lighting, read from the
 * viabedrock_culling and viabedrock_lighting keys of the face's JSON. A face carries them over
 * to the quads baked from it.
 */
public interface BedrockBlockFace {
    void viaFabricPlusBedrock$cullingRules(List<CustomBlockCulling.Rule> rules);

    void viaFabricPlusBedrock$lighting(CustomBlockLighting lighting);

    List<CustomBlockCulling.Rule> viaFabricPlusBedrock$cullingRules();

    CustomBlockLighting viaFabricPlusBedrock$lighting();
}
