/*
 * Registers all cooking payload types once, then wires each play connection in
 * ClientPlayConnectionEvents.INIT. Its receivers hand messages and results to the client thread
 * through client.execute. State lives in one static controller and is looked up by packet
 * listener, menu and container id, so results only reach the presentation of the connection and
 * menu they belong to. accept turns a message into a presentation and may install a
 * BedrockNativeContainerScreen. That screen calls action, query and retire to send things back. An
 * end-of-tick pass refreshes what the server accepts, sends pending search text and ticks the
 * controller. DISCONNECT clears the listener's state.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeCookingControlStyle;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingMessage;

/**
 * The native furnace, blast furnace and smoker screens: presentations from the translator's
 * cooking messages, their results and the recipe actions, holds, source picks, bundle actions and
 * searches sent back. One presentation at a time, for the connection it came from.
 */
public final class BedrockNativeCooking {
    /**
     * The only store of presentations; all handlers and the screen go through it, always on the
     * client thread.
     */
    private static final NativeCookingPresentationController<ClientPacketListener, AbstractContainerMenu> PRESENTATIONS =
        new NativeCookingPresentationController<>();

    private BedrockNativeCooking() {
    }

    /**
     * Payload types have to be registered before any receiver or send uses them; seven clientbound
     * and six serverbound types are registered here.
     */
    static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingPayload.TYPE, NativeCookingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingProgressPayload.TYPE, NativeCookingProgressPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingActionResultPayload.TYPE, NativeCookingActionResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingHoldResultPayload.TYPE, NativeCookingHoldResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingSourceResultPayload.TYPE, NativeCookingSourceResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingBundleResultPayload.TYPE, NativeCookingBundleResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingQueryResultPayload.TYPE, NativeCookingQueryResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingActionPayload.TYPE, NativeCookingActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingHoldPayload.TYPE, NativeCookingHoldPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingSourcePayload.TYPE, NativeCookingSourcePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingBundlePayload.TYPE, NativeCookingBundlePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingQueryPayload.TYPE, NativeCookingQueryPayload.CODEC);
        // The preferences payload is registered here, though BedrockFurnacePreferences is the one
        // that sends it.
        PayloadTypeRegistry.serverboundPlay().register(NativeFurnacePreferencesPayload.TYPE, NativeFurnacePreferencesPayload.CODEC);
        // Runs for each new connection: the controller starts tracking the listener, and Fabric
        // binds these receivers to that connection, so the captured listener is the one the
        // payload arrived on.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            PRESENTATIONS.begin(listener);
            ClientPlayNetworking.registerReceiver(NativeCookingPayload.TYPE,
                (payload, context) -> client.execute(() -> accept(listener, payload.message())));
            ClientPlayNetworking.registerReceiver(NativeCookingProgressPayload.TYPE, (payload, context) -> client.execute(() -> {
                // Progress and action results are applied to the player's current menu; with no
                // player they are dropped.
                final AbstractContainerMenu menu = menu(client);
                if (menu != null) PRESENTATIONS.progress(listener, menu, menu.containerId, payload.progress());
            }));
            ClientPlayNetworking.registerReceiver(NativeCookingActionResultPayload.TYPE, (payload, context) -> client.execute(() -> {
                final AbstractContainerMenu menu = menu(client);
                if (menu != null) PRESENTATIONS.result(listener, menu, menu.containerId, payload.result());
            }));
            // Hold, source and query results only reach the current presentation, if there is one.
            ClientPlayNetworking.registerReceiver(NativeCookingHoldResultPayload.TYPE, (payload, context) -> client.execute(() -> {
                final NativeCookingPresentation current = current(listener, client);
                if (current != null) current.result(payload.result());
            }));
            ClientPlayNetworking.registerReceiver(NativeCookingSourceResultPayload.TYPE, (payload, context) -> client.execute(() -> {
                final NativeCookingPresentation current = current(listener, client);
                if (current != null) current.result(payload.result());
            }));
            ClientPlayNetworking.registerReceiver(NativeCookingQueryResultPayload.TYPE, (payload, context) -> client.execute(() -> {
                final NativeCookingPresentation current = current(listener, client);
                if (current != null) current.result(payload.result());
            }));
            ClientPlayNetworking.registerReceiver(NativeCookingBundleResultPayload.TYPE, (payload, context) -> client.execute(() -> {
                final NativeCookingPresentation current = current(listener, client);
                // Bundle results also get a sound callback from BedrockNativePlayerInventory.
                if (current != null) current.result(payload.result(), BedrockNativePlayerInventory::sound);
            }));
        });
        // Forgets the disconnected listener's presentations so none survive into the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> PRESENTATIONS.clear(listener));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            final ClientPacketListener listener = client.getConnection();
            final AbstractContainerMenu menu = menu(client);
            // Skipped while not in a world or without a player menu.
            if (listener == null || menu == null) return;
            // Re-checked every tick, since whether the server takes the action payload can change
            // during a connection.
            PRESENTATIONS.capability(listener, ClientPlayNetworking.canSend(NativeCookingActionPayload.TYPE));
            final NativeCookingPresentation current = PRESENTATIONS.current(listener, menu, menu.containerId);
            if (current != null) {
                capabilities(current);
                // Search text queued by query is sent here as a query payload, so it goes out at
                // most once per tick.
                current.flushQuery(query -> ClientPlayNetworking.send(new NativeCookingQueryPayload(query)));
            }
            // Ticks the controller after capabilities are refreshed and pending queries are sent.
            PRESENTATIONS.tick(listener, menu, menu.containerId);
        });
    }

    /**
     * A message for the open furnace-type screen of the current menu becomes its presentation: a
     * newer update of the shown one refreshes it in place, anything else installs a new native
     * screen. A presentation that fails leaves the ordinary screen.
     */
    static void accept(final ClientPacketListener owner, final NativeCookingMessage message) {
        final Minecraft client = Minecraft.getInstance();
        // Ignores messages when native containers are off, when there is no player, or when they
        // come from a connection other than the current one.
        if (!BedrockNativeContainers.enabled() || client.player == null || client.getConnection() != owner) return;
        final AbstractContainerMenu menu = client.player.containerMenu;
        // Only a container screen showing the player's current menu can be replaced; its ordinary
        // screen is kept to wrap.
        if (!(client.gui.screen() instanceof AbstractContainerScreen<?> ordinary) || ordinary.getMenu() != menu) return;
        final NativeCookingPresentation presentation;
        try {
            // Items are converted to native ones through the creative catalog with the
            // connection's registries; a false result means the controller did not take the
            // message, so nothing changes.
            if (!PRESENTATIONS.accept(owner, menu, menu.containerId, message,
                item -> BedrockCreativeCatalog.toNative(item, owner.registryAccess()))) return;
            presentation = PRESENTATIONS.current(owner, menu, menu.containerId);
            // Capabilities are set at once instead of waiting for the next tick, so the new screen
            // starts with them.
            capabilities(presentation);
        } catch (final RuntimeException error) {
            ViaFabricPlusBedrock.impl().logger().warn("Unsupported native cooking presentation; keeping ordinary controls", error);
            return;
        }
        // If the screen already shows this presentation, it was updated in place and no new screen
        // is needed.
        if (ordinary instanceof BedrockNativeContainerScreen shown && shown.presents(presentation)) return;
        // Wraps the ordinary screen and gets the message sequence, a nanoTime clock and a check
        // that the presentation is still the controller's current one.
        final BedrockNativeContainerScreen screen = new BedrockNativeContainerScreen(owner, ordinary, client.player.getInventory(),
            ordinary.getTitle(), presentation, false, message.sequence(), System::nanoTime,
            () -> PRESENTATIONS.current(owner, menu, menu.containerId) == presentation);
        BedrockNativeContainers.install(screen);
    }

    static boolean action(final ClientPacketListener owner, final AbstractContainerMenu menu, final int recipe,
                          final NativeCookingAction.Mode mode, final int phase) {
        // The controller mode comes from settings; any action the controller produces is sent as
        // an action payload.
        return PRESENTATIONS.action(owner, menu, menu.containerId, recipe, mode, controllerMode(), phase,
            action -> ClientPlayNetworking.send(new NativeCookingActionPayload(action)));
    }

    /** The text is sent on the next tick; false when the presentation refuses it. */
    static boolean query(final ClientPacketListener owner, final AbstractContainerMenu menu, final String text) {
        return PRESENTATIONS.query(owner, menu, menu.containerId, text);
    }

    /**
     * A presentation is cancelled first, so the translator ends its press or hold before the
     * client drops it.
     */
    static void retire(final ClientPacketListener owner, final AbstractContainerMenu menu, final NativeCookingPresentation presentation) {
        // A press or hold still running is ended on the translator's side too.
        presentation.cancel(action -> ClientPlayNetworking.send(new NativeCookingActionPayload(action)),
            hold -> ClientPlayNetworking.send(new NativeCookingHoldPayload(hold)));
        // The controller retires it only while it is still current; an older one is retired alone,
        // so a newer presentation is left untouched.
        if (PRESENTATIONS.current(owner, menu, menu.containerId) == presentation) PRESENTATIONS.retire(owner, menu, menu.containerId);
        else presentation.retire();
    }

    /**
     * Each feature is enabled only while the server accepts its payload type.
     */
    private static void capabilities(final NativeCookingPresentation presentation) {
        presentation.searchCapability(ClientPlayNetworking.canSend(NativeCookingQueryPayload.TYPE));
        presentation.holdCapability(ClientPlayNetworking.canSend(NativeCookingHoldPayload.TYPE));
        presentation.sourceCapability(ClientPlayNetworking.canSend(NativeCookingSourcePayload.TYPE));
        presentation.bundleCapability(ClientPlayNetworking.canSend(NativeCookingBundlePayload.TYPE));
    }

    private static int controllerMode() {
        final NativeCookingControlStyle style = ViaFabricPlusBedrock.impl().settings().nativeCookingControls().value();
        // With no style set, input mode 1 is used.
        return style == null ? 1 : style.inputMode();
    }

    private static AbstractContainerMenu menu(final Minecraft client) {
        // Null when there is no player, so callers skip the work.
        return client.player == null ? null : client.player.containerMenu;
    }

    private static NativeCookingPresentation current(final ClientPacketListener owner, final Minecraft client) {
        final AbstractContainerMenu menu = menu(client);
        // Null when there is no player menu or the controller has nothing current for it.
        return menu == null ? null : PRESENTATIONS.current(owner, menu, menu.containerId);
    }
}
