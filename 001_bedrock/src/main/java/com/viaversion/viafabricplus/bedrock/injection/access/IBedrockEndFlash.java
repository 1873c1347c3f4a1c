/*
 * Exposes a nullable BedrockEndFlash schedule from whatever object implements this interface.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockEndFlash;

import org.jetbrains.annotations.Nullable;

public interface IBedrockEndFlash {
    @Nullable BedrockEndFlash viaFabricPlusBedrock$nativeSchedule();
}
