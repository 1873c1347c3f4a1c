package com.viaversion.viafabricplus.bedrock.render.light;

import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Whether the server of the current connection sent Bedrock rendering metadata: an accepted server
 * pack indexing its Bedrock sources. The answer is kept per set of loaded packs, since only a reload
 * can change it.
 */
public final class BedrockRenderingMetadata {
    private static ResourceManager checked;
    private static boolean active;
    private static List<PackResources> checkedPacks;

    private BedrockRenderingMetadata() {
    }

    public static synchronized boolean active() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getConnection() == null) return false;
        final ResourceManager resources = minecraft.getResourceManager();
        final List<PackResources> packs = resources == null ? null : resources.listPacks().toList();
        if (resources != checked || !Objects.equals(packs, checkedPacks)) {
            checked = resources;
            checkedPacks = packs;
            try {
                active = BedrockAcceptedResources.source(resources) != null;
            } catch (final IOException invalid) {
                active = false;
            }
        }
        return active;
    }
}
