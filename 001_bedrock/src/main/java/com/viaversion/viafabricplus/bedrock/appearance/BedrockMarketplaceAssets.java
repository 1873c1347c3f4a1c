package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;

/**
 * Content of the marketplace kept on this machine.
 */
final class BedrockMarketplaceAssets {
    private BedrockMarketplaceAssets() {
    }

    /**
     * One piece of content: its id and its files, by path inside the piece.
     */
    record Pack(String id, Map<String, byte[]> files) {
    }
}
