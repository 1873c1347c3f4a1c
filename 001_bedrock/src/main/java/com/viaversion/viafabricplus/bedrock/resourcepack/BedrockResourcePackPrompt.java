/*
 * Maps a resource pack offer to one of four prompt kinds, each holding a translation key suffix
 * and the ordered choices to show as buttons. of() picks the kind from the offer's flags, and
 * formatSize renders byte counts for the button labels.
 */
package com.viaversion.viafabricplus.bedrock.resourcepack;

import java.util.List;
import java.util.Locale;

import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider;

public enum BedrockResourcePackPrompt {

    SERVER_REQUIRED("serverRequired", List.of(ResourcePackDownloadProvider.Choice.DOWNLOAD_ALL, ResourcePackDownloadProvider.Choice.LEAVE)),
    OPTIONAL_AND_REQUIRED("optionalAndRequired", List.of(ResourcePackDownloadProvider.Choice.DOWNLOAD_ALL, ResourcePackDownloadProvider.Choice.DOWNLOAD_REQUIRED, ResourcePackDownloadProvider.Choice.LEAVE)),
    OPTIONAL("optional", List.of(ResourcePackDownloadProvider.Choice.DOWNLOAD_ALL, ResourcePackDownloadProvider.Choice.DOWNLOAD_NONE)),
    REQUIRED("required", List.of(ResourcePackDownloadProvider.Choice.DOWNLOAD_REQUIRED, ResourcePackDownloadProvider.Choice.LEAVE));

    private final String message;
    private final List<ResourcePackDownloadProvider.Choice> buttons;

    BedrockResourcePackPrompt(final String message, final List<ResourcePackDownloadProvider.Choice> buttons) {
        this.message = message;
        this.buttons = buttons;
    }

    /**
     * serverRequired is checked first and wins over the other flags. Otherwise, required packs
     * plus optional ones give OPTIONAL_AND_REQUIRED and required packs alone give REQUIRED. With
     * no required packs the result is OPTIONAL, even when hasOptional is also false.
     */
    public static BedrockResourcePackPrompt of(final ResourcePackDownloadProvider.Offer offer) {
        if (offer.serverRequired()) return SERVER_REQUIRED;
        if (offer.hasRequired()) return offer.hasOptional() ? OPTIONAL_AND_REQUIRED : REQUIRED;
        return OPTIONAL;
    }

    public String messageKey() {
        return "bedrock_resource_packs.viafabricplus.message." + this.message;
    }

    public List<ResourcePackDownloadProvider.Choice> buttons() {
        return this.buttons;
    }

    /**
     * Divides by 1048576 (2^20), so 5242880 bytes gives "5.0 MB". Locale.ROOT keeps the decimal
     * separator a dot whatever the user's locale.
     */
    public static String formatSize(final long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

}
