/*
 * Wires the Bedrock features into the Fabric client when the loader calls onInitializeClient. It
 * records the instance for static access, creates the settings and the per-account appearance
 * store, installs two ViaVersion providers, registers the custom payload types with their codecs,
 * and hooks resource reloaders, play-connection events and tick events. Clientbound payloads reach
 * static feature classes through receivers registered on each connection's INIT, and the
 * DISCONNECT handler resets those features' static state so nothing carries over to the next
 * server. Settings and appearances are null until onInitializeClient has run, so their accessors
 * are only meaningful after it.
 */
package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMapIcons;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSkinChange;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSoundPlayback;
import com.viaversion.viafabricplus.bedrock.appearance.MapDecorationsPayload;
import com.viaversion.viafabricplus.bedrock.appearance.SoundPlaybackPayload;
import com.viaversion.viafabricplus.bedrock.block.BedrockCauldronLiquids;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlockResources;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;
import com.viaversion.viafabricplus.bedrock.block.CauldronLiquidPayload;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.CameraFollowPayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraPositionPayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraSplinePayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraTrackingPayload;
import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;
import com.viaversion.viafabricplus.bedrock.hud.LocatorBarPayload;
import com.viaversion.viafabricplus.bedrock.input.ActorMotionPayload;
import com.viaversion.viafabricplus.bedrock.input.BedrockActorUse;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;
import com.viaversion.viafabricplus.bedrock.input.BedrockRenderedRotation;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.input.InputPermissionsPayload;
import com.viaversion.viafabricplus.bedrock.input.PlayerPredictionPayload;
import com.viaversion.viafabricplus.bedrock.input.RawInputPayload;
import com.viaversion.viafabricplus.bedrock.inventory.BedrockCartographyContext;
import com.viaversion.viafabricplus.bedrock.inventory.CartographyPayload;
import com.viaversion.viafabricplus.bedrock.inventory.LastDeathLocationPayload;
import com.viaversion.viafabricplus.bedrock.render.ActorSpatialPayload;
import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorResources;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockBossBarTints;
import com.viaversion.viafabricplus.bedrock.render.BedrockNativeResourceTransport;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viafabricplus.bedrock.render.BedrockProjectileOwners;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderEmission;
import com.viaversion.viafabricplus.bedrock.render.BossBarTintPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeActorAttackPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeActorBoundsPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeActorDataPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeActorPickingPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeAnimationPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeSkinFragmentPayload;
import com.viaversion.viafabricplus.bedrock.render.ProjectileOwnerPayload;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockFog;
import com.viaversion.viafabricplus.bedrock.render.shapes.BedrockPrimitiveShapes;
import com.viaversion.viafabricplus.bedrock.render.shapes.PrimitiveShapesPayload;
import com.viaversion.viafabricplus.bedrock.resourcepack.ViaFabricPlusResourcePackDownloadProvider;
import com.viaversion.viafabricplus.bedrock.screen.CommandMinecartEditPayload;
import com.viaversion.viafabricplus.bedrock.screen.StructureBlockSettingsPayload;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockNativeDeathText;
import com.viaversion.viafabricplus.bedrock.screen.death.NativeDeathTextPayload;
import com.viaversion.viafabricplus.bedrock.screen.form.BedrockDataDrivenScreens;
import com.viaversion.viafabricplus.bedrock.screen.form.BedrockNativeForms;
import com.viaversion.viafabricplus.bedrock.screen.form.BedrockServerSettings;
import com.viaversion.viafabricplus.bedrock.screen.npc.BedrockNativeNpcs;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockHudOverlays;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeMatchmakingExit;
import com.viaversion.viafabricplus.bedrock.settings.impl.BedrockSettings;

import java.util.concurrent.CompletableFuture;

import com.viaversion.viaversion.api.Via;
import net.draberia.viabedrock.protocol.provider.CameraRotationProvider;
import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's client entrypoint. The loader creates it once; it keeps that instance for
 * {@link #impl()} and starts the features.
 */
public final class ViaFabricPlusBedrock implements ClientModInitializer {
    /**
     * Set once in onInitializeClient and null before it, so any impl() caller, such as the warning
     * logged from BedrockAccount.login, relies on initialization having already happened.
     */
    private static ViaFabricPlusBedrock impl;

    /**
     * The single logger for the mod, handed out through logger() so feature classes share one
     * named log.
     */
    private final Logger logger = LogManager.getLogger("ViaFabricPlusBedrock");
    /**
     * Created along with the instance, so unlike settings and appearances it exists before
     * onInitializeClient runs; it stays signed out until BedrockAccount.login succeeds.
     */
    private final BedrockAccount account = new BedrockAccount();
    /**
     * Null until onInitializeClient assigns it.
     */
    private BedrockSettings settings;
    /**
     * Null until onInitializeClient assigns it with its root folder under the game directory.
     */
    private BedrockAppearanceStore appearances;

    /**
     * Returns the instance that last ran onInitializeClient, or null if the loader has not called
     * it yet.
     */
    public static ViaFabricPlusBedrock impl() {
        return impl;
    }

    @Override
    public void onInitializeClient() {
        // Assigned before anything else so that code run from here on can already reach this
        // instance through impl().
        impl = this;
        this.settings = new BedrockSettings();
        // Per-account folders are created below gameDirectory/viafabricplus-bedrock/appearances,
        // one per hashed account id, as BedrockAppearanceStore lays them out.
        this.appearances = new BedrockAppearanceStore(Minecraft.getInstance().gameDirectory.toPath().resolve("viafabricplus-bedrock/appearances"));
        BedrockNativeResourceTransport.register();
        // Installs BedrockRenderedRotation as the camera rotation provider in ViaVersion's
        // provider registry; the same class is also ticked at the end of each client tick further
        // down.
        Via.getManager().getProviders().use(CameraRotationProvider.class, new BedrockRenderedRotation());
        Via.getManager().getProviders().use(ResourcePackDownloadProvider.class, new ViaFabricPlusResourcePackDownloadProvider());

        // Payload types must be registered with their codecs before a connection can decode them;
        // each clientbound type registered in this block gets a matching receiver in the INIT
        // handler below.
        PayloadTypeRegistry.clientboundPlay().register(CauldronLiquidPayload.TYPE, CauldronLiquidPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BossBarTintPayload.TYPE, BossBarTintPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PrimitiveShapesPayload.TYPE, PrimitiveShapesPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LastDeathLocationPayload.TYPE, LastDeathLocationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeDeathTextPayload.TYPE, NativeDeathTextPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MapDecorationsPayload.TYPE, MapDecorationsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SoundPlaybackPayload.TYPE, SoundPlaybackPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorDataPayload.TYPE, NativeActorDataPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorBoundsPayload.TYPE, NativeActorBoundsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ActorSpatialPayload.TYPE, ActorSpatialPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeAnimationPayload.TYPE, NativeAnimationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorPickingPayload.TYPE, NativeActorPickingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProjectileOwnerPayload.TYPE, ProjectileOwnerPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeSkinFragmentPayload.TYPE, NativeSkinFragmentPayload.CODEC);
        // These five serverbound registrations are payloads the client itself sends, so they need
        // a codec but no receiver.
        PayloadTypeRegistry.serverboundPlay().register(NativeActorAttackPayload.TYPE, NativeActorAttackPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CommandMinecartEditPayload.TYPE, CommandMinecartEditPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StructureBlockSettingsPayload.TYPE, StructureBlockSettingsPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PlayerPredictionPayload.TYPE, PlayerPredictionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RawInputPayload.TYPE, RawInputPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(InputPermissionsPayload.TYPE, InputPermissionsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ActorMotionPayload.TYPE, ActorMotionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraPositionPayload.TYPE, CameraPositionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraTrackingPayload.TYPE, CameraTrackingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraSplinePayload.TYPE, CameraSplinePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraFollowPayload.TYPE, CameraFollowPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LocatorBarPayload.TYPE, LocatorBarPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CartographyPayload.TYPE, CartographyPayload.CODEC);
        // The custom block resources take part in client resource reloads under
        // viafabricplus-bedrock:custom_blocks, and the same class is also cleared on disconnect.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "custom_blocks"), new BedrockCustomBlockResources());
        // Receivers are registered inside INIT so each new play connection gets them; listener is
        // that connection's packet listener, and several handlers pass its connection on to the
        // feature they call.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(CauldronLiquidPayload.TYPE, (payload, context) -> BedrockCauldronLiquids.accept(payload.message()));
            ClientPlayNetworking.registerReceiver(BossBarTintPayload.TYPE, (payload, context) -> BedrockBossBarTints.accept(payload.tints()));
            ClientPlayNetworking.registerReceiver(PrimitiveShapesPayload.TYPE, (payload, context) -> BedrockPrimitiveShapes.accept(payload.message()));
            // The four actor payloads that follow (data, bounds, spatial commands and animations)
            // all go to BedrockActorState.accept together with the connection the packet arrived
            // on.
            ClientPlayNetworking.registerReceiver(NativeActorDataPayload.TYPE, (payload, context) -> BedrockActorState.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeActorBoundsPayload.TYPE, (payload, context) -> BedrockActorState.accept(listener.getConnection(), payload.bounds()));
            ClientPlayNetworking.registerReceiver(ActorSpatialPayload.TYPE, (payload, context) -> BedrockActorState.accept(listener.getConnection(), payload.command()));
            ClientPlayNetworking.registerReceiver(NativeAnimationPayload.TYPE, (payload, context) -> BedrockActorState.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeActorPickingPayload.TYPE, (payload, context) -> BedrockActorPicking.accept(listener.getConnection(), payload.message()));
            // Projectile owners are resolved against the client (context.client()) rather than the
            // connection.
            ClientPlayNetworking.registerReceiver(ProjectileOwnerPayload.TYPE, (payload, context) -> BedrockProjectileOwners.accept(context.client(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeSkinFragmentPayload.TYPE, (payload, context) -> BedrockPlayerSkins.accept(listener.getConnection(), payload.fragment()));
            // Handled inline: the payload's Java-side location is set straight on the local player
            // from context.player(), with no feature class in between.
            ClientPlayNetworking.registerReceiver(LastDeathLocationPayload.TYPE, (payload, context) -> context.player().setLastDeathLocation(payload.javaLocation()));
            ClientPlayNetworking.registerReceiver(NativeDeathTextPayload.TYPE, (payload, context) -> BedrockNativeDeathText.accept(listener.getConnection(), payload.text()));
            ClientPlayNetworking.registerReceiver(MapDecorationsPayload.TYPE, (payload, context) -> BedrockMapIcons.accept(payload.message()));
            ClientPlayNetworking.registerReceiver(SoundPlaybackPayload.TYPE, (payload, context) -> BedrockSoundPlayback.accept(payload.message()));
            ClientPlayNetworking.registerReceiver(InputPermissionsPayload.TYPE, (payload, context) -> BedrockInputPermissions.accept(payload.permissions()));
            // Actor motion is fed to BedrockPhysicalReplay.motion, whose replay frame is prepared
            // at the start of each tick by the listener registered further down.
            ClientPlayNetworking.registerReceiver(ActorMotionPayload.TYPE, (payload, context) -> BedrockPhysicalReplay.motion(payload.command()));
            // The four camera payloads (position, tracking, spline, follow) all end up in
            // BedrockCameraPosition.accept with their own state object.
            ClientPlayNetworking.registerReceiver(CameraPositionPayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraTrackingPayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraSplinePayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraFollowPayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(LocatorBarPayload.TYPE, (payload, context) -> BedrockLocatorBar.accept(listener.getConnection(), payload.snapshot()));
            ClientPlayNetworking.registerReceiver(CartographyPayload.TYPE, (payload, context) -> BedrockCartographyContext.accept(payload.state()));
        });
        // Resets the static per-server state of the features listed here, including the custom
        // block resources and the accepted resources; sound playback calls stopServer instead of
        // clear.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            BedrockCauldronLiquids.clear();
            BedrockBossBarTints.clear();
            BedrockPrimitiveShapes.clear();
            BedrockNativeDeathText.clear();
            BedrockCustomBlockResources.clear();
            BedrockCustomBlocks.clear();
            BedrockMapIcons.clear();
            BedrockSoundPlayback.stopServer();
            BedrockPlayerSkins.clear();
            BedrockActorState.clear();
            BedrockActorPicking.clear();
            BedrockActorResources.clear();
            BedrockShaderEmission.clear();
            BedrockEntityResources.clear();
            BedrockInputPermissions.clear();
            BedrockCameraPosition.clear();
            BedrockLocatorBar.clear();
            BedrockCartographyContext.clear();
            BedrockAcceptedResources.clear();
        });
        // BedrockRenderedRotation, which is also the camera rotation provider, advances once at
        // the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(BedrockRenderedRotation::tick);
        // client.level is null while no world is loaded, so actor state is only prepared before
        // physics when there is a level to work on.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if (client.level != null) BedrockActorState.beforePhysics(client.level);
        });
        // Actor state ticks after the client tick, which pairs with the beforePhysics call at the
        // tick start.
        ClientTickEvents.END_CLIENT_TICK.register(client -> BedrockActorState.tick());
        BedrockFog.register();
        BedrockMovementEffects.register();
        BedrockPlayerModes.register();
        BedrockVehiclePredictions.register();
        BedrockItemUse.register();
        BedrockActorUse.register();
        BedrockPlayerCorrections.register();
        // After the movement effects, whose tick start begins the replay frame that this prepares.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Fabric invokes START_CLIENT_TICK listeners in the order they were registered, so
            // moving this registration above BedrockMovementEffects.register() would prepare a
            // replay frame before it is begun; the null check skips ticks with no level.
            if (client.level != null) BedrockPhysicalReplay.preparePhysics(client.level);
        });

        // BedrockUiContext is registered statically here and is separately added as the native_ui
        // resource reloader further down.
        BedrockUiContext.register();
        BedrockNativeContainers.register();
        BedrockHudOverlays.register();
        NativeMatchmakingExit.register();
        BedrockNativeNpcs.register();
        BedrockNativeForms.register();
        BedrockServerSettings.register();
        BedrockDataDrivenScreens.register();
        BedrockSkinChange.register();
        BedrockPlayerSkins.register();
        // The key binding that NativeMatchmakingExit exposes has to be registered with the key
        // mapping helper to appear in the controls.
        KeyMappingHelper.registerKeyMapping(NativeMatchmakingExit.KEY);
        // A fresh BedrockUiContext instance acts as the native_ui reloader.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "native_ui"), new BedrockUiContext());
        // The HUD drops its images and text caches after every reload.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "native_hud"),
            (resources, background, game) -> CompletableFuture.runAsync(BedrockHudOverlays::resourcesReloaded, game));
        // The HUD overlays tick at the end of every client tick, after the resource reload hook
        // above has had the chance to reset them.
        ClientTickEvents.END_CLIENT_TICK.register(client -> BedrockHudOverlays.tick());
    }

    public Logger logger() {
        return this.logger;
    }

    public BedrockAccount account() {
        return this.account;
    }

    /**
     * Null before onInitializeClient.
     */
    public BedrockSettings settings() {
        return this.settings;
    }

    /**
     * Null before onInitializeClient.
     */
    public BedrockAppearanceStore appearances() {
        return this.appearances;
    }
}
