package com.viaversion.viafabricplus.bedrock.resourcepack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider;
import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider.Choice;
import org.junit.jupiter.api.Test;

class BedrockResourcePackPromptTest {

    private static List<Choice> buttons(final boolean serverRequired, final boolean hasRequired, final boolean hasOptional) {
        return BedrockResourcePackPrompt.of(new ResourcePackDownloadProvider.Offer(serverRequired, hasRequired, hasOptional, 0, 0)).buttons();
    }

    /**
     * A server that requires its packs only offers all or leaving; required and optional packs
     * add a required-only choice; optional packs alone can be declined.
     */
    @Test
    void promptOffersTheChoicesThePacksAllow() {
        assertEquals(List.of(Choice.DOWNLOAD_ALL, Choice.LEAVE), buttons(true, false, true));
        assertEquals(List.of(Choice.DOWNLOAD_ALL, Choice.DOWNLOAD_REQUIRED, Choice.LEAVE), buttons(false, true, true));
        assertEquals(List.of(Choice.DOWNLOAD_REQUIRED, Choice.LEAVE), buttons(false, true, false));
        assertEquals(List.of(Choice.DOWNLOAD_ALL, Choice.DOWNLOAD_NONE), buttons(false, false, true));
        assertEquals("3.0 MB", BedrockResourcePackPrompt.formatSize(3145728));
    }
}
