package net.draberia.viabedrock;

import java.io.IOException;

import net.draberia.viabedrock.api.resourcepack.http.ResourcePackHttpServer;
import net.draberia.viabedrock.platform.ViaBedrockConfig;
import net.draberia.viabedrock.platform.ViaBedrockPlatform;

/**
 * Holds the host platform and the settings the translation runs with.
 */
public final class ViaBedrock {

    private static ViaBedrockPlatform platform;
    private static ViaBedrockConfig config;
    private static ResourcePackHttpServer resourcePackServer;

    private ViaBedrock() {
    }

    /**
     * Called once by the host before any connection is translated.
     */
    public static synchronized void init(final ViaBedrockPlatform platform, final ViaBedrockConfig config) {
        if (ViaBedrock.platform != null) {
            throw new IllegalStateException("ViaBedrock is already initialized");
        }
        ViaBedrock.platform = platform;
        ViaBedrock.config = config;
    }

    public static ViaBedrockPlatform getPlatform() {
        return platform;
    }

    /**
     * The settings, or null when the host gave none.
     */
    public static ViaBedrockConfig getConfig() {
        return config;
    }

    /**
     * The server the converted resource packs are served from, or null while none was started.
     */
    public static synchronized ResourcePackHttpServer getResourcePackServer() {
        return resourcePackServer;
    }

    /**
     * Starts the resource pack server on the first call and gives it.
     */
    public static synchronized ResourcePackHttpServer startResourcePackServer() throws IOException {
        if (resourcePackServer == null) {
            resourcePackServer = new ResourcePackHttpServer();
        }
        return resourcePackServer;
    }

}
