/*
 * Choices for handling Bedrock resource pack downloads, each tied to a provider choice and a
 * translated label.
 */
package com.viaversion.viafabricplus.bedrock.settings.base;

import com.viaversion.viafabricplus.api.settings.base.EnumSetting;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider;

import org.jspecify.annotations.Nullable;

public enum ResourcePackDownloads implements EnumSetting.EnumValue {
    /**
     * ASK carries no provider choice, so choice() returns null for it and callers must handle
     * that.
     */
    ASK(null),
    ALL(ResourcePackDownloadProvider.Choice.DOWNLOAD_ALL),
    REQUIRED(ResourcePackDownloadProvider.Choice.DOWNLOAD_REQUIRED);

    private final ResourcePackDownloadProvider.@Nullable Choice choice;

    ResourcePackDownloads(final ResourcePackDownloadProvider.@Nullable Choice choice) {
        this.choice = choice;
    }

    public ResourcePackDownloadProvider.@Nullable Choice choice() {
        return this.choice;
    }

    @Override
    public Component component() {
        // REQUIRED maps to the key suffix required; Locale.ROOT keeps the lowercasing the same
        // under every system locale.
        return Component.translatable("bedrock_settings.viafabricplus.resource_pack_downloads." + this.name().toLowerCase(Locale.ROOT));
    }
}
