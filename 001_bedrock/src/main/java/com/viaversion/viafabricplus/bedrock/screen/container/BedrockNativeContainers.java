/*
 * Swaps an open Java container screen for a native Bedrock-style screen when the server sends a
 * matching native container message. register sets up payload codecs and per-connection receivers.
 * Messages reach accept on the client thread, which checks the open screen and menu, claims the
 * message with the shared presentation controller, and builds a Presentation. That presentation is
 * either shown at once or held until contents arrive through contents. Static state (the
 * controller, the latest logical contents, a tick clock and the menu being replaced) is shared by
 * every handler and reset on disconnect.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.mojang.blaze3d.platform.Window;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

public final class BedrockNativeContainers {
    /**
     * Shared presentation state, always keyed by connection, menu and container id; the receivers,
     * the end-of-tick hook and awaitingContents all go through it.
     */
    private static final NativeContainerPresentationController<
        ClientPacketListener,
        AbstractContainerMenu,
        Presentation
        > PRESENTATIONS = new NativeContainerPresentationController<>();
    /**
     * Length of the window, in ticks of the counter below, that awaitingContents passes to the
     * controller's awaiting check.
     */
    private static final long AWAITING_CONTENTS_TICKS = 10L;
    /**
     * Non-null only while replace is inside setScreen, so replacing(menu) can report a swap in
     * progress.
     */
    private static AbstractContainerMenu replacing;
    /**
     * Contents of the most recently accepted logical message. accept overwrites it on every
     * message that gets past the claim, with null for non-logical kinds, and disconnect clears it.
     */
    private static NativeLogicalContents<
        ClientPacketListener,
        AbstractContainerMenu
        > logical;
    /**
     * Clock for the controller, raised by one at the end of every client tick and never reset.
     */
    private static long ticks;

    private BedrockNativeContainers() {
    }

    /**
     * Reads the live setting on each call, so turning native inventory screens off stops later
     * messages without re-registering anything.
     */
    static boolean enabled() {
        return ViaFabricPlusBedrock.impl().settings().nativeInventoryScreens().isActive();
    }

    /**
     * Must be called once during client setup. Codecs are registered globally, while receivers are
     * added in INIT handlers so each new connection gets receivers bound to its own listener.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(
            NativeInventoryDragPayload.TYPE, NativeInventoryDragPayload.CODEC
        );
        PayloadTypeRegistry.serverboundPlay().register(
            NativeInventoryDragPayload.TYPE, NativeInventoryDragPayload.CODEC
        );
        // Received drag payloads are ignored
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeInventoryDragPayload.TYPE, (payload, context) -> {
            }
        ));
        // The cooking, player inventory and native player inventory helpers set up their own
        // payloads and hooks here.
        BedrockNativeCooking.register();
        BedrockPlayerInventory.register();
        BedrockNativePlayerInventory.register();
        PayloadTypeRegistry.clientboundPlay().register(
            NativeContainerPayload.TYPE, NativeContainerPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
            NativeContainerCurrentPayload.TYPE, NativeContainerCurrentPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
            NativeContainerFamiliesPayload.TYPE, NativeContainerFamiliesPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
            NativeContainerStatusPayload.TYPE, NativeContainerStatusPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
            NativeContainerWorkstationsPayload.TYPE, NativeContainerWorkstationsPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
            NativeContainerDataPayload.TYPE, NativeContainerDataPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
            NativeContainerItemsPayload.TYPE, NativeContainerItemsPayload.CODEC
        );
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(
                NativeContainerItemsPayload.TYPE,
                (payload, context) -> client.execute(() -> {
                    // Item payloads only apply to the stored logical contents, and only while this
                    // listener is still the live connection and a player exists. The open menu is
                    // passed in for the contents to check.
                    final var contents = logical;
                    if (contents != null
                        && client.player != null
                        && connected(listener)) contents.apply(
                        listener,
                        client.player.containerMenu,
                        payload.message(),
                        payload.stacks()
                    );
                })
            );
            // Format 4 marks workstation messages; accept only checks the action capability for
            // formats 1 and 2, so this format is not constrained on nativeActions.
            ClientPlayNetworking.registerReceiver(
                NativeContainerWorkstationsPayload.TYPE,
                (payload, context) -> accept(listener, payload.message(), 4)
            );
            ClientPlayNetworking.registerReceiver(
                NativeContainerDataPayload.TYPE,
                (payload, context) -> client.execute(() -> {
                    // Data updates are dropped unless the native screen is already on top.
                    final var current = client.gui.screen();
                    if (current instanceof BedrockNativeContainerScreen screen) {
                        screen.updateData(
                            listener,
                            payload.data()
                        );
                    }
                })
            );
        });
        PayloadTypeRegistry.serverboundPlay().register(
            NativeContainerActionPayload.TYPE, NativeContainerActionPayload.CODEC
        );
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Opens a presentation session for the new listener before any container payload for
            // it can be accepted.
            PRESENTATIONS.begin(listener);
            ClientPlayNetworking.registerReceiver(
                NativeContainerPayload.TYPE, (payload, context) -> accept(
                    listener,
                    payload.message(),
                    1
                )
            );
        });
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeContainerCurrentPayload.TYPE, (payload, context) -> accept(
                listener,
                payload.message(),
                2
            )
        ));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeContainerFamiliesPayload.TYPE, (payload, context) -> accept(
                listener,
                payload.message(),
                3
            )
        ));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeContainerStatusPayload.TYPE, (payload, context) -> client.execute(() -> {
                final var current = client.gui.screen();
                // Activation status reaches only a native screen that is currently shown;
                // otherwise it is ignored.
                if (current instanceof BedrockNativeContainerScreen screen) screen.activationResult(
                    listener,
                    payload.status()
                );
            })
        ));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            // Drops the session for the closing listener and forgets logical contents, so late
            // item payloads find nothing to apply.
            PRESENTATIONS.clear(listener);
            logical = null;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            final ClientPacketListener listener = client.getConnection();
            // When there is no player, the controller gets a null menu and container id -1.
            final AbstractContainerMenu menu = client.player == null ? null : client.player.containerMenu;
            PRESENTATIONS.tick(
                listener,
                menu,
                menu == null ? -1 : menu.containerId,
                ticks
            );
        });
    }

    /**
     * Runs the whole check-and-present path on the client thread, since receivers may fire
     * elsewhere. Format is 1 for the base payload, 2 for current, 3 for families and 4 for
     * workstations.
     */
    static void accept(
        final ClientPacketListener owner,
        final NativeContainerMessage message,
        final int format
    ) {
        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            // Quietly ignores messages when the feature is off, the connection changed or no
            // player exists.
            if (!enabled()
                || !connected(owner)
                || client.player == null) return;
            final AbstractContainerMenu menu = client.player.containerMenu;
            final var current = client.gui.screen();
            // The open screen must be an ordinary container screen for the player's current menu,
            // the message must fit that menu's shape, and the controller must accept this menu id
            // and sequence. Otherwise the message is dropped before anything is built.
            if (!(current instanceof AbstractContainerScreen<?> ordinary)
                || ordinary.getMenu() != menu
                || !matches(
                    menu,
                    message
                )
                || !PRESENTATIONS.claim(
                    owner,
                    menu,
                    menu.containerId,
                    message.menuId(),
                    message.sequence()
                )) return;
            try {
                final JsonUiProgram program = BedrockUiContext.program(message.context());
                // Any throw in this block ends in the catch below, which keeps the ordinary
                // controls.
                if (program == null) throw new IllegalArgumentException("Native inventory belongs to another UI program");
                boolean nativeActions = message.nativeActions();
                // Format 1 must not carry native actions and format 2 must carry them. For
                // example, a current payload with nativeActions false throws here.
                if (format == 1 && nativeActions || format == 2 && !nativeActions) throw new IllegalArgumentException(
                    "Native inventory action capability differs"
                );
                if (message.kind().logical() && !nativeActions) throw new IllegalArgumentException(
                    "Logical native inventory requires native actions"
                );
                // Only logical kinds get contents, built with the message's sequence and slot
                // count so later item payloads can be matched to them.
                var contents = message.kind().logical() ? new NativeLogicalContents<ClientPacketListener, AbstractContainerMenu>(
                    owner,
                    menu,
                    menu.containerId,
                    message.sequence(),
                    message.containerSlots()
                ) : null;
                // Stored before offer, so item payloads can fill the contents while the
                // presentation is still held back.
                logical = contents;
                final var presentation = new Presentation(
                    owner,
                    menu,
                    ordinary,
                    message,
                    message.ui(program),
                    nativeActions,
                    contents
                );
                // Waiting for contents only applies when native actions are on; otherwise the flag
                // is forced false.
                boolean awaiting = nativeActions && message.awaitingContents();
                final var ready = PRESENTATIONS.offer(
                    owner,
                    menu,
                    menu.containerId,
                    message.sequence(),
                    awaiting,
                    ticks,
                    presentation
                );
                // A null result means the presentation is held; contents can release it later when
                // the server's contents arrive.
                if (ready != null) present(ready);
            } catch (final RuntimeException error) {
                // If the ordinary screen is itself a native screen from an earlier message, that
                // screen falls back; otherwise only a warning is logged.
                if (ordinary instanceof BedrockNativeContainerScreen previous) failedPresentation(
                    previous,
                    error
                );
                else ViaFabricPlusBedrock.impl().logger().warn(
                    "Unsupported native inventory presentation; keeping ordinary controls",
                    error
                );
            }
        });
    }

    /**
     * True only while an ordinary, non-native screen for the current menu is waiting: either the
     * controller still counts it within the AWAITING_CONTENTS_TICKS window, or the player
     * inventory helper is waiting on a workbench.
     */
    public static boolean awaitingContents(final Screen screen) {
        final Minecraft client = Minecraft.getInstance();
        if (!(screen instanceof AbstractContainerScreen<?> ordinary)
            || screen instanceof BedrockNativeContainerScreen
            || client.player == null
            || ordinary.getMenu() != client.player.containerMenu
            || !enabled()) return false;
        final AbstractContainerMenu menu = ordinary.getMenu();
        return PRESENTATIONS.awaiting(
            client.getConnection(),
            menu,
            menu.containerId,
            ticks,
            AWAITING_CONTENTS_TICKS
        ) || BedrockNativePlayerInventory.awaitingWorkbench(
            ordinary, ticks
        );
    }

    /**
     * Called once contents for menuId have arrived. The controller may return a held presentation,
     * which is shown now; a different current menu id makes this a no-op.
     */
    public static void contents(
        final ClientPacketListener owner,
        final int menuId
    ) {
        final Minecraft client = Minecraft.getInstance();
        if (!connected(owner)
            || client.player == null) return;
        final AbstractContainerMenu menu = client.player.containerMenu;
        if (menu.containerId != menuId) return;
        final var presentation = PRESENTATIONS.contents(
            owner,
            menu,
            menuId,
            ticks
        );
        if (presentation != null) present(presentation);
    }

    /**
     * Checks everything again because connection, menu or screen may have changed between offer
     * and now; if any check fails, the presentation is dropped without error.
     */
    private static void present(final Presentation presentation) {
        final Minecraft client = Minecraft.getInstance();
        if (!enabled()
            || !current(
                presentation.owner,
                presentation.menu
            )
            || !(client.gui.screen() instanceof AbstractContainerScreen<?> ordinary)
            || ordinary.getMenu() != presentation.menu) return;
        // The new screen wraps the ordinary one and takes its title, the message's kind, sequence,
        // data and slot count, and any logical contents.
        final var screen = new BedrockNativeContainerScreen(
            presentation.owner,
            presentation.ordinary,
            client.player.getInventory(),
            presentation.ordinary.getTitle(),
            presentation.program,
            presentation.message.kind(),
            presentation.nativeActions,
            presentation.message.sequence(),
            presentation.message.data(),
            presentation.message.containerSlots(),
            presentation.logical
        );
        // Layout is prepared at the native viewport size before installing, and activation runs
        // only after the screen is on top.
        try {
            screen.prepare(
                client.font,
                screen.nativeViewport().width(),
                screen.nativeViewport().height()
            );
            replace(screen);
            screen.activate();
        } catch (final RuntimeException error) {
            // If the ordinary screen is still shown and is itself native, the new screen is
            // discarded and the old one falls back. The finally makes sure the fallback happens
            // even if discard throws.
            if (client.gui.screen() == ordinary && ordinary instanceof BedrockNativeContainerScreen previous) try {
                screen.discard();
            } finally {
                previous.fallback(error);
            }
            else failedPresentation(
                screen,
                error
            );
        }
    }

    /**
     * Prepares a screen at its native viewport and installs it; if that fails, the ordinary screen
     * stays.
     */
    static void install(final BedrockNativeContainerScreen screen) {
        try {
            screen.prepare(Minecraft.getInstance().font, screen.nativeViewport().width(), screen.nativeViewport().height());
            replace(screen);
        } catch (final RuntimeException error) {
            failedPresentation(screen, error);
        }
    }

    /**
     * A screen already on top handles the failure itself through fallback. A screen never shown is
     * discarded and the error is logged, leaving whatever is shown in place.
     */
    static void failedPresentation(
        final BedrockNativeContainerScreen screen,
        final RuntimeException error
    ) {
        if (Minecraft.getInstance().gui.screen() == screen) screen.fallback(error);
        else {
            screen.discard();
            ViaFabricPlusBedrock.impl().logger().warn(
                "Unsupported native inventory presentation; keeping ordinary controls",
                error
            );
        }
    }

    static boolean matches(
        final AbstractContainerMenu menu,
        final NativeContainerMessage message
    ) {
        // For a logical message with 27 Java container slots, this needs a 3-row ChestMenu with 27
        // + 36 = 63 slots.
        if (message.kind().logical()) {
            final int slots = message.kind().javaContainerSlots(message.containerSlots());
            // Container slots plus the 36 player inventory slots
            return menu instanceof ChestMenu chest
                && chest.getRowCount() * 9 == slots
                && menu.slots.size() == slots + 36;
        }
        return matches(
            menu,
            message.kind()
        );
    }

    static boolean matches(
        final AbstractContainerMenu menu,
        final ContainerUi.Kind kind
    ) {
        // The slot count must equal the kind's container slots plus 36, and one more for CRAFTER.
        // For example, a kind reporting 9 slots needs 45 menu slots, or 46 as a crafter. Logical
        // kinds never pass here.
        return menu != null && !kind.logical() && menu.slots.size() == kind.containerSlots() + 36 + (kind == ContainerUi.Kind.CRAFTER ? 1 : 0) && switch (kind) {
            case CHEST_3_ROWS, CHEST_6_ROWS, ENDER_CHEST, BARREL ->
                menu instanceof ChestMenu chest && chest.getRowCount() * 9 == kind.containerSlots();
            // A shulker box also matches a plain 3-row chest menu, since the slot count above is
            // checked as well.
            case SHULKER_BOX -> menu instanceof ShulkerBoxMenu || menu instanceof ChestMenu chest && chest.getRowCount() == 3;
            case HOPPER -> menu instanceof HopperMenu;
            case BREWING_STAND -> menu instanceof BrewingStandMenu;
            case GRINDSTONE -> menu instanceof GrindstoneMenu;
            case CARTOGRAPHY -> menu instanceof CartographyTableMenu;
            case SMITHING_TABLE -> menu instanceof SmithingMenu;
            case CRAFTER -> menu instanceof CrafterMenu;
            case STONECUTTER -> menu instanceof StonecutterMenu;
            case LOOM -> menu instanceof LoomMenu;
            case ENCHANTING -> menu instanceof EnchantmentMenu;
            case ANVIL -> menu instanceof AnvilMenu;
            case BEACON -> menu instanceof BeaconMenu;
            case DISPENSER, DROPPER -> menu instanceof DispenserMenu;
            case LOGICAL_CHEST -> false;
        };
    }

    /**
     * True only when owner is the client's live connection and its network connection is still
     * open, which rejects messages from a replaced listener.
     */
    private static boolean connected(final ClientPacketListener owner) {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return owner != null && listener == owner && owner.getConnection().isConnected();
    }

    /**
     * Presentation is still valid only if the connection, the player's open menu and the
     * controller's record for that menu's container id all agree.
     */
    static boolean current(
        final ClientPacketListener owner,
        final AbstractContainerMenu menu
    ) {
        final Minecraft client = Minecraft.getInstance();
        return connected(owner)
            && client.player != null
            && client.player.containerMenu == menu
            && PRESENTATIONS.current(
            owner,
            menu,
            menu.containerId
        );
    }

    /**
     * Installs the screen only if its menu is still the player's open menu. The replacing marker
     * is cleared in finally, even if setScreen throws.
     */
    public static void replace(final AbstractContainerScreen<?> screen) {
        final Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.player.containerMenu != screen.getMenu()) return;
        replacing = screen.getMenu();
        try {
            client.gui.setScreen(screen);
        } finally {
            replacing = null;
        }
    }

    /**
     * Forwards to the player inventory helper when a screen has been installed.
     */
    public static void playerScreenInstalled(final Screen screen) {
        BedrockPlayerInventory.installed(screen);
    }

    /**
     * The player inventory helper decides whether this screen may be admitted.
     */
    public static boolean admitPlayerScreen(final Screen screen) {
        return BedrockPlayerInventory.admit(screen);
    }

    /**
     * After a native screen is installed, it gets a synthetic mouse move at the current cursor so
     * its pointer state is correct before real input arrives. Other screens, or a screen no longer
     * on top, are ignored.
     */
    public static void screenInstalled(final Screen screen) {
        if (!(screen instanceof BedrockNativeContainerScreen nativeScreen)) return;
        final Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() != screen) return;
        final Window window = client.getWindow();
        final NativeUiViewport viewport = nativeScreen.nativeViewport();
        // Scaled window coordinates are mapped through the native viewport, since the screen lays
        // out at its own viewport size.
        nativeScreen.mouseMoved(
            viewport.pointerX(client.mouseHandler.getScaledXPos(window)),
            viewport.pointerY(client.mouseHandler.getScaledYPos(window))
        );
    }

    /**
     * Identity check, so a different menu object with the same container id is not treated as
     * being replaced.
     */
    public static boolean replacing(final AbstractContainerMenu menu) {
        return replacing != null && replacing == menu;
    }

    /**
     * Everything needed to build the native screen later, captured when the message is accepted.
     * It is held by the controller until it is ready.
     */
    private record Presentation(
        ClientPacketListener owner,
        AbstractContainerMenu menu,
        AbstractContainerScreen<?> ordinary,
        NativeContainerMessage message,
        ContainerUi program,
        boolean nativeActions,
        NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical
    ) {
    }
}
