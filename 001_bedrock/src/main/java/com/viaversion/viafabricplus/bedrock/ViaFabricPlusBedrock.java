package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.bedrock.render.BedrockNativeResourceTransport;

import net.fabricmc.api.ClientModInitializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's client entrypoint. The loader creates it once; it keeps that instance for
 * {@link #impl()} and starts the features.
 */
public final class ViaFabricPlusBedrock implements ClientModInitializer {
    private static ViaFabricPlusBedrock impl;

    private final Logger logger = LogManager.getLogger("ViaFabricPlusBedrock");

    public static ViaFabricPlusBedrock impl() {
        return impl;
    }

    @Override
    public void onInitializeClient() {
        impl = this;
        BedrockNativeResourceTransport.register();
    }

    public Logger logger() {
        return this.logger;
    }
}
