/*
 * Drives Bedrock-style HUD overlays on the client. Server payloads carrying HUD inputs are
 * resolved against the current UI program into one NativeHudOverlayState per kind. Those states
 * are ticked each client tick and drawn in place of the matching vanilla HUD element. Payloads
 * arrive on the network thread, and accept hands them to the client thread, dropping any that
 * belong to an older connection. All kinds share one image cache and one renderer, which are built
 * lazily on first draw and torn down when the resource manager changes, resources reload or the
 * connection ends.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

public final class BedrockHudOverlays {

    private static final String ITEM_RENDERER = "inventory_item_renderer";
    /**
     * Filled for every Kind in the static block, so get never returns null here. CHAT and
     * SCOREBOARD keep their scene after expiry, and only TOAST gets the item renderer name, which
     * draw routes to item().
     */
    private static final Map<NativeHudPayload.Kind, NativeHudOverlayState> states = new EnumMap<>(NativeHudPayload.Kind.class);

    static {
        for (final NativeHudPayload.Kind kind : NativeHudPayload.Kind.values()) {
            states.put(kind, new NativeHudOverlayState(
                kind == NativeHudPayload.Kind.CHAT || kind == NativeHudPayload.Kind.SCOREBOARD,
                kind == NativeHudPayload.Kind.TOAST ? Set.of(ITEM_RENDERER) : Set.of()
            ));
        }
    }

    private static NativeUiImages images;
    private static NativeUiRenderer renderer;
    /**
     * Last missing image name that was logged, so a repeated absence warns once instead of every
     * frame.
     */
    private static String reportedMissing;
    /**
     * Identity of the resource manager the renderer was built for; a different instance forces a
     * rebuild in draw.
     */
    private static Object resourceManager;
    /**
     * Bumped on each disconnect; accept compares it to drop payloads queued before the connection
     * ended.
     */
    private static long generation;

    private BedrockHudOverlays() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeHudPayload.TYPE, NativeHudPayload.CODEC);
        // A receiver is registered per connection and captures that listener's Connection, so
        // accept can reject payloads once a newer connection has replaced it.
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
            ClientPlayNetworking.registerReceiver(NativeHudPayload.TYPE,
                (payload, context) -> accept(listener.getConnection(), payload)
            ));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            // Incremented before clear so tasks that accept has already queued see a changed
            // generation and return.
            generation++;
            clear();
        });
    }

    private static void accept(final Connection owner, final NativeHudPayload payload) {
        final long received = generation;
        final Minecraft client = Minecraft.getInstance();
        // Everything below runs on the client thread, where the overlay states and the renderer
        // are touched. The four checks discard work whose connection was closed or replaced in the
        // meantime.
        client.execute(() -> {
            if (received != generation
                || client.getConnection() == null
                || client.getConnection().getConnection() != owner
                || !owner.isConnected()) {
                return;
            }
            final NativeHudOverlayState state = states.get(payload.kind());
            // Null when the payload's context generation no longer matches the published program,
            // so inputs built against an older resource reload are ignored.
            final JsonUiProgram program = BedrockUiContext.program(payload.inputs().context());
            if (program == null) {
                return;
            }
            try {
                // A false result means a non-restart update for an expired, non-retaining overlay;
                // nothing changes and the vanilla elements are left as they are.
                if (!state.accept(payload.inputs().resolve(program))) {
                    return;
                }
                retainTextCaches();
                // Once a native title or action bar is accepted, the vanilla copy is cleared so
                // both never show at once.
                switch (payload.kind()) {
                    case TITLE -> client.gui.hud.clearTitles();
                    case ACTIONBAR -> client.gui.hud.setOverlayMessage(Component.empty(), false);
                    default -> {
                    }
                }
            } catch (final RuntimeException invalid) {
                // A bad scene clears only this kind's overlay; the other kinds keep running.
                state.clear();
                retainTextCaches();
                ViaFabricPlusBedrock.impl().logger().warn("Could not display native HUD " + payload.kind(), invalid);
            }
        });
    }

    public static void tick() {
        NativeMatchmakingExit.tick();
        // Detects overlays that were active before this tick and expired during it, so the text
        // caches are trimmed once after the loop rather than once per overlay.
        boolean retired = false;
        for (final NativeHudOverlayState state : states.values()) {
            final boolean active = state.active();
            state.tick();
            retired |= active && !state.active();
        }
        if (retired) {
            retainTextCaches();
        }
    }

    public static boolean shown(final NativeHudPayload.Kind kind) {
        return states.get(kind).active();
    }

    /**
     * Hands the renderer the roots of the overlays that are still active; does nothing before the
     * first draw has created the renderer.
     */
    private static void retainTextCaches() {
        if (renderer != null) {
            renderer.retain(states.values().stream()
                .filter(NativeHudOverlayState::active)
                .map(state -> state.scene().root())
                .toList());
        }
    }

    /**
     * @return whether the native HUD consumed this reconstructed HUD element.
     */
    public static boolean draw(final NativeHudPayload.Kind kind, final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        final NativeHudOverlayState state = states.get(kind);
        // An inactive overlay falls back to vanilla, except a SCOREBOARD that still holds a scene,
        // which keeps the vanilla sidebar hidden.
        if (!state.active()) {
            return occupies(kind, state);
        }
        final Minecraft client = Minecraft.getInstance();
        try {
            // Rebuilt on first use and whenever the client swaps its resource manager, closing the
            // old images and renderer first.
            if (renderer == null || resourceManager != client.getResourceManager()) {
                closeResources();
                resourceManager = client.getResourceManager();
                images = new NativeUiImages();
                renderer = new NativeUiRenderer(client.font, images);
            }
            final NativeUiViewport viewport = NativeUiViewport.current();
            // Frame time in nanoseconds, taken from elapsed ticks plus the partial tick, and
            // shared by the animation advance and the opacity sampling.
            final long now = state.time(delta.getGameTimeDeltaPartialTick(false));
            state.animations().advance(state.scene().root(), now);
            // images.revision() is part of the layout cache key, so newly loaded images trigger a
            // fresh layout.
            final NativeUiLayout.Box layout = state.layout(renderer, viewport.width(), viewport.height(),
                images.revision());
            final List<NativeUiPresentation.Draw> draws = state.draws(layout, now);
            graphics.pose().pushMatrix();
            try {
                // Layout happens in viewport units and this scale maps them onto the GUI; the push
                // and pop keep the scale from leaking into later HUD drawing.
                graphics.pose().scale(viewport.renderScale(), viewport.renderScale());
                for (final NativeUiPresentation.Draw draw : draws) {
                    // Fully transparent draws and boxes with no visible area are skipped before
                    // any scissor work.
                    if (draw.alpha() <= 0 || draw.box().visibleBounds().width() <= 0
                        || draw.box().visibleBounds().height() <= 0) {
                        continue;
                    }
                    final NativeUiLayout.Rect clip = draw.box().clip();
                    // Each draw is scissored to its own clip, and the scissor is disabled in
                    // finally so an exception cannot leave it on.
                    NativeUiScissor.enable(graphics, clip);
                    try {
                        if (draw.box().node().string("renderer", "").equals(ITEM_RENDERER)) {
                            item(graphics, draw.box());
                        } else {
                            renderer.draw(graphics, draw, state.animations());
                        }
                    } finally {
                        graphics.disableScissor();
                    }
                }
            } finally {
                graphics.pose().popMatrix();
            }
            final String missing = images.missing();
            // Compared only with the last reported name, so the warning repeats only when a
            // different image goes missing.
            if (missing != null && !missing.equals(reportedMissing)) {
                reportedMissing = missing;
                ViaFabricPlusBedrock.impl().logger().warn(
                    "Native HUD " + kind + " drew missing_texture for absent " + missing);
            }
            return true;
        } catch (final RuntimeException invalid) {
            // A render failure clears the overlay and returns false, which lets the vanilla
            // element draw this frame.
            state.clear();
            retainTextCaches();
            ViaFabricPlusBedrock.impl().logger().warn("Could not render native HUD " + kind, invalid);
            return false;
        }
    }

    private static void item(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box) {
        // An identifier that is not in the item registry throws here, and draw catches that as a
        // render failure for the whole overlay.
        final Item item = BuiltInRegistries.ITEM
            .getOptional(Identifier.parse(box.node().string("item", "")))
            .orElseThrow(() -> new IllegalArgumentException("Unknown toast item"));
        final NativeUiLayout.Rect bounds = box.bounds();
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(bounds.x(), bounds.y());
            // Item icons draw in a 16 by 16 square, so the pose is scaled to fill the box: a 32 by
            // 24 box scales by 2 horizontally and by 1.5 vertically.
            graphics.pose().scale(bounds.width() / 16f, bounds.height() / 16f);
            graphics.item(new ItemStack(item), 0, 0);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    static boolean occupies(final NativeHudPayload.Kind kind, final NativeHudOverlayState state) {
        // A native document owns the sidebar even when its ended drawing keeps retained state.
        return kind == NativeHudPayload.Kind.SCOREBOARD && state.scene() != null;
    }

    /**
     * Also nulls resourceManager, so the next draw always rebuilds instead of reusing a closed
     * renderer.
     */
    private static void closeResources() {
        if (renderer != null) {
            renderer.close();
        }
        if (images != null) {
            images.close();
        }
        renderer = null;
        images = null;
        resourceManager = null;
    }

    public static void resourcesReloaded() {
        closeResources();
    }

    /**
     * Called on disconnect after the generation bump; drops every overlay and the shared render
     * resources.
     */
    public static void clear() {
        for (final NativeHudOverlayState state : states.values()) {
            state.clear();
        }
        closeResources();
    }
}
