/*
 * Keeps at most one native player inventory or crafting table presentation, tied to the connection
 * that delivered it. register wires up the payload types, the receivers for each connection, a
 * disconnect hook and an end-of-tick check. accept builds or updates the presentation from a
 * message and installs a native screen over the ordinary one. The query, preference, action and
 * bundle entry points look up the presentation for a connection and menu, then forward through it.
 * The receivers hand their work to the client thread with client.execute, so it runs on the same
 * thread as the tick check that reads owner and presentation.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.protocol.model.InventoryOptions;

/**
 * The native player inventory and crafting table screens: one presentation at a time, built from
 * the translator's player inventory messages for the open inventory or workbench menu, and the
 * recipe, search, preference and bundle actions sent back.
 */
public final class BedrockNativePlayerInventory {
    /** Ticks an ordinary crafting table screen stays hidden while its native presentation is awaited. */
    private static final long WORKBENCH_WAIT = 5L;
    /**
     * Built with WORKBENCH_WAIT; awaitingWorkbench asks its hides method, passing the menu and the
     * screen's tick count.
     */
    private static final NativeWorkbenchWait<AbstractContainerMenu> WORKBENCH = new NativeWorkbenchWait<>(WORKBENCH_WAIT);
    /**
     * The connection the current presentation came from, or null when there is none; results and
     * actions for any other connection are ignored by comparing against it.
     */
    private static ClientPacketListener owner;
    /**
     * Set together with owner in accept and cleared together with it in drop, so the two fields
     * never belong to different connections.
     */
    private static NativePlayerPresentation presentation;

    private BedrockNativePlayerInventory() {
    }

    /**
     * Payload types are registered once for both directions, but receivers are registered again on
     * each connection's INIT, so each lambda captures that connection's listener for the owner
     * checks.
     */
    static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativePlayerInventoryPayload.TYPE, NativePlayerInventoryPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativePlayerInventoryResultPayload.TYPE, NativePlayerInventoryResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeBundleResultPayload.TYPE, NativeBundleResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativePlayerInventoryActionPayload.TYPE, NativePlayerInventoryActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeBundleActionPayload.TYPE, NativeBundleActionPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Handling moves onto the client thread because accept reads and replaces the open
            // screen.
            ClientPlayNetworking.registerReceiver(NativePlayerInventoryPayload.TYPE,
                (payload, context) -> client.execute(() -> accept(listener, payload.message())));
            ClientPlayNetworking.registerReceiver(NativePlayerInventoryResultPayload.TYPE, (payload, context) -> client.execute(() -> {
                // A result from an earlier connection, or one arriving after the presentation was
                // dropped, is discarded.
                if (owner == listener && presentation != null) presentation.result(payload.result());
            }));
            ClientPlayNetworking.registerReceiver(NativeBundleResultPayload.TYPE, (payload, context) -> client.execute(() -> {
                // Bundle results pass sound as a callback, so an answer can play its bundle sound.
                if (owner == listener && presentation != null) presentation.result(payload.result(), BedrockNativePlayerInventory::sound);
            }));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            // A disconnect of any other connection leaves the current presentation alone.
            if (owner == listener) drop();
        });
        // While the presentation stays valid, each tick hands it send through flush.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (presentation == null) return;
            // A presentation whose menu closed, whose connection changed or whose answer is overdue
            // is retired; its screen then falls back to the ordinary controls.
            if (owner != client.getConnection() || client.player == null || client.player.containerMenu.containerId != presentation.message().menuId()
                || presentation.expired()) drop();
            else presentation.flush(BedrockNativePlayerInventory::send);
        });
    }

    /**
     * A message for the open inventory or crafting table screen updates the shown presentation or
     * installs a new native screen. Anything that fails leaves the ordinary screen.
     */
    static void accept(final ClientPacketListener listener, final NativePlayerInventoryMessage message) {
        final Minecraft client = Minecraft.getInstance();
        // Messages are ignored while native containers are disabled, without a player, or from a
        // connection that is no longer the current one.
        if (!BedrockNativeContainers.enabled() || client.player == null || client.getConnection() != listener) return;
        final AbstractContainerMenu menu = client.player.containerMenu;
        // The message must name the open menu's id, and the shown screen must be a container
        // screen over that exact menu object; otherwise there is no ordinary screen to replace.
        if (menu.containerId != message.menuId() || !(client.gui.screen() instanceof AbstractContainerScreen<?> ordinary)
            || ordinary.getMenu() != menu) return;
        final NativePlayerPresentation next;
        try {
            // Both maps are decoded inside the try, so an item that fails to convert keeps the
            // ordinary controls.
            final Map<Integer, ItemStack> previews = decode(listener, message.items());
            final Map<Integer, ItemStack> crafting = decode(listener, message.craftingPreview());
            // If the current presentation from this connection accepts the message as an update,
            // it stays and no new screen is installed; a false from update falls through to a
            // fresh presentation.
            if (owner == listener && presentation != null && presentation.update(message, previews, crafting)) return;
            next = new NativePlayerPresentation(message, previews, crafting, System::nanoTime);
        } catch (final RuntimeException error) {
            ViaFabricPlusBedrock.impl().logger().warn("Unsupported native player inventory; keeping ordinary controls", error);
            return;
        }
        // The old presentation is retired before the fields point at the new one.
        if (presentation != null) presentation.retire();
        owner = listener;
        presentation = next;
        // The last argument is the liveness check: true only while this presentation is still
        // current, the connection has not changed, a player exists and the same menu object is
        // still open.
        final BedrockNativeContainerScreen screen = new BedrockNativeContainerScreen(listener, ordinary, client.player.getInventory(),
            ordinary.getTitle(), next, false, message.opening(), System::nanoTime,
            () -> presentation == next && client.getConnection() == listener && client.player != null && client.player.containerMenu == menu);
        BedrockNativeContainers.install(screen);
    }

    /**
     * Each item is converted with the connection's registry access; an empty map gives an empty
     * map, and a conversion exception reaches accept's catch.
     */
    private static Map<Integer, ItemStack> decode(final ClientPacketListener listener,
                                                  final Map<Integer, com.viaversion.viaversion.api.minecraft.item.Item> items) {
        final Map<Integer, ItemStack> stacks = new HashMap<>();
        items.forEach((id, item) -> stacks.put(id, BedrockCreativeCatalog.toNative(item.copy(), listener.registryAccess())));
        return stacks;
    }

    /**
     * Search text is forwarded only when the presentation belongs to this connection and menu.
     */
    static void query(final ClientPacketListener owner, final AbstractContainerMenu menu, final String text) {
        final NativePlayerPresentation current = current(owner, menu);
        if (current != null) current.query(text, BedrockNativePlayerInventory::send);
    }

    /** The options go with a search for the text already shown, so the translator shows them with the same results. */
    static void preferences(final ClientPacketListener owner, final AbstractContainerMenu menu, final InventoryOptions options) {
        final NativePlayerPresentation current = current(owner, menu);
        // Sent as a SEARCH with -1 in the target position, the query text already shown, and the
        // new options.
        if (current != null) current.send(NativePlayerInventoryAction.Kind.SEARCH, -1, current.query(), options, BedrockNativePlayerInventory::send);
    }

    static void action(final ClientPacketListener owner, final AbstractContainerMenu menu, final int target, final NativePlayerInventoryAction.Kind kind) {
        final NativePlayerPresentation current = current(owner, menu);
        // Carries only the kind and target; text and options are null.
        if (current != null) current.send(kind, target, null, null, BedrockNativePlayerInventory::send);
    }

    static boolean autoDestroyAvailable(final ClientPacketListener owner, final AbstractContainerMenu menu) {
        final NativePlayerPresentation current = current(owner, menu);
        // Auto-destroy needs creative state on the current presentation and a server that accepts
        // the action channel.
        return current != null && current.state().creative() && ClientPlayNetworking.canSend(NativePlayerInventoryActionPayload.TYPE);
    }

    static boolean bundlesAvailable(final ClientPacketListener owner, final AbstractContainerMenu menu) {
        // Bundles need a current presentation and a server that accepts the bundle action channel.
        return current(owner, menu) != null && ClientPlayNetworking.canSend(NativeBundleActionPayload.TYPE);
    }

    /** The selected cell travels in the same bundle action, so selection needs nothing more than bundles. */
    static boolean bundleSelectionAvailable(final ClientPacketListener owner, final AbstractContainerMenu menu) {
        return bundlesAvailable(owner, menu);
    }

    static void bundle(final ClientPacketListener owner, final AbstractContainerMenu menu, final NativeInventorySourceState.Source source,
                       final NativeBundleAction.Kind kind, final int mode) {
        // -1 is the cell when no bundle cell is selected.
        bundle(owner, menu, source, kind, mode, -1);
    }

    static void bundle(final ClientPacketListener owner, final AbstractContainerMenu menu, final NativeInventorySourceState.Source source,
                       final NativeBundleAction.Kind kind, final int mode, final int cell) {
        final NativePlayerPresentation current = current(owner, menu);
        // bundlesAvailable is checked again, so nothing is sent when the bundle channel is
        // missing; the source supplies the collection and index.
        if (current != null && bundlesAvailable(owner, menu)) current.bundle(source.collection(), source.index(), kind, mode, cell,
            action -> ClientPlayNetworking.send(new NativeBundleActionPayload(action)));
    }

    /**
     * The given presentation is always retired, but the shared fields are cleared only if it is
     * still current, so retiring a stale one leaves a newer one in place.
     */
    static void retire(final NativePlayerPresentation retired) {
        retired.retire();
        if (presentation == retired) drop();
    }

    /**
     * An ordinary crafting table screen is hidden for its first ticks while the translator can
     * still send its native presentation.
     */
    static boolean awaitingWorkbench(final AbstractContainerScreen<?> screen, final long ticks) {
        // Only crafting menus are held back, only when the action channel exists and no
        // presentation already names this menu, and only while WORKBENCH says to hide.
        final AbstractContainerMenu menu = screen.getMenu();
        return menu instanceof CraftingMenu && ClientPlayNetworking.canSend(NativePlayerInventoryActionPayload.TYPE)
            && (presentation == null || presentation.message().menuId() != menu.containerId) && WORKBENCH.hides(menu, ticks);
    }

    /** Plays a bundle answer's sound in the interface. */
    static void sound(final NativeBundleResult.Sound sound) {
        // NONE maps to null, so no sound is played for it.
        final var event = switch (sound) {
            case INSERT -> SoundEvents.BUNDLE_INSERT;
            case INSERT_FAIL -> SoundEvents.BUNDLE_INSERT_FAIL;
            case REMOVE_ONE -> SoundEvents.BUNDLE_REMOVE_ONE;
            case NONE -> null;
        };
        // Played as an interface sound with the fixed float values passed to forUI.
        if (event != null) Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, 1.0F, 0.8F));
    }

    private static NativePlayerPresentation current(final ClientPacketListener owner, final AbstractContainerMenu menu) {
        // Returns null unless owner matches, menu is non-null and its id equals the presentation's
        // menu id; each caller treats null as doing nothing.
        return owner == BedrockNativePlayerInventory.owner && presentation != null && menu != null
            && presentation.message().menuId() == menu.containerId ? presentation : null;
    }

    private static void send(final NativePlayerInventoryAction action) {
        // Every player inventory action from a presentation leaves through this one payload.
        ClientPlayNetworking.send(new NativePlayerInventoryActionPayload(action));
    }

    /**
     * With no presentation this only clears owner; otherwise the presentation is retired before
     * both fields are cleared.
     */
    private static void drop() {
        if (presentation != null) presentation.retire();
        presentation = null;
        owner = null;
    }
}
