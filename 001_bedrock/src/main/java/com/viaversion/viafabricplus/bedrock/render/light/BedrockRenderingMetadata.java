package com.viaversion.viafabricplus.bedrock.render.light;

import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Whether the server of the current connection sent Bedrock rendering metadata: an accepted server
 * pack indexing its Bedrock sources. The answer is kept per resource manager, since only a reload
 * can change it.
 */
public final class BedrockRenderingMetadata {
    private static ResourceManager checked;
    private static boolean active;

    private BedrockRenderingMetadata() {
    }

    public static synchronized boolean active() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getConnection() == null) return false;
        final ResourceManager resources = minecraft.getResourceManager();
        if (resources != checked) {
            checked = resources;
            try {
                active = BedrockAcceptedResources.source(resources) != null;
            } catch (final IOException invalid) {
                active = false;
            }
        }
        return active;
    }
}
