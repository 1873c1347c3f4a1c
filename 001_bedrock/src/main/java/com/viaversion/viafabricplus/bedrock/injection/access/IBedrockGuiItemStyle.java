package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemStyle;

/**
 * The style that items extracted now are drawn with, set around native inventory item draws and
 * NORMAL otherwise.
 */
public interface IBedrockGuiItemStyle {
    NativeInventoryItemStyle stackanvil$itemStyle();

    void stackanvil$itemStyle(NativeInventoryItemStyle style);
}
