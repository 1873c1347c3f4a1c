/*
 * Getter and setter pair attaching a BedrockMapIcons.Icon to the implementing object.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockMapIcons;

public interface IBedrockMapDecorationIcon {
    BedrockMapIcons.Icon viaFabricPlusBedrock$icon();

    void viaFabricPlusBedrock$setIcon(BedrockMapIcons.Icon icon);
}
