/*
 * Exposes two boolean flags and a method reading flag values from a ValueInput.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.world.level.storage.ValueInput;

public interface IBedrockSignText {
    boolean viaFabricPlusBedrock$persistFormatting();

    boolean viaFabricPlusBedrock$fullBright();

    void viaFabricPlusBedrock$readFlags(ValueInput input);
}
