package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.bedrock.block.BedrockCauldronLiquids;
import com.viaversion.viafabricplus.bedrock.block.CauldronLiquidPayload;
import com.viaversion.viafabricplus.bedrock.input.BedrockRenderedRotation;
import com.viaversion.viafabricplus.bedrock.render.BedrockBossBarTints;
import com.viaversion.viafabricplus.bedrock.render.BedrockNativeResourceTransport;
import com.viaversion.viafabricplus.bedrock.render.BossBarTintPayload;
import com.viaversion.viafabricplus.bedrock.render.shapes.BedrockPrimitiveShapes;
import com.viaversion.viafabricplus.bedrock.render.shapes.PrimitiveShapesPayload;
import com.viaversion.viafabricplus.bedrock.screen.CommandMinecartEditPayload;
import com.viaversion.viafabricplus.bedrock.screen.StructureBlockSettingsPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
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

        PayloadTypeRegistry.clientboundPlay().register(CauldronLiquidPayload.TYPE, CauldronLiquidPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BossBarTintPayload.TYPE, BossBarTintPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PrimitiveShapesPayload.TYPE, PrimitiveShapesPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CommandMinecartEditPayload.TYPE, CommandMinecartEditPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StructureBlockSettingsPayload.TYPE, StructureBlockSettingsPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(CauldronLiquidPayload.TYPE, (payload, context) -> BedrockCauldronLiquids.accept(payload.message()));
            ClientPlayNetworking.registerReceiver(BossBarTintPayload.TYPE, (payload, context) -> BedrockBossBarTints.accept(payload.tints()));
            ClientPlayNetworking.registerReceiver(PrimitiveShapesPayload.TYPE, (payload, context) -> BedrockPrimitiveShapes.accept(payload.message()));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            BedrockCauldronLiquids.clear();
            BedrockBossBarTints.clear();
            BedrockPrimitiveShapes.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(BedrockRenderedRotation::tick);
    }

    public Logger logger() {
        return this.logger;
    }
}
