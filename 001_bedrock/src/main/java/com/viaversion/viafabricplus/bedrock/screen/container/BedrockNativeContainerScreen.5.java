package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimationLifecycle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimations;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScissor;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.EnchantmentScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;

/**
 * Renders a Java container with an authored Bedrock UI.
 */
public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {
    private final int logicalJavaSlots;

    private final ClientPacketListener owner;
    private final AbstractContainerScreen<?> ordinary;
    private final List<Slot> sceneSlots;
    private final NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical;
    private final NativeInventoryPresentation presentation;
    private final boolean nativeActions;
    private final long sequence;
    private final LongSupplier clock;
    private final NativeCookingHold cookingHold;
    /**
     * The initial scope is not a subset, so activate() sends nothing until a subset scope is set.
     */
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    private boolean activated;
    private boolean activationPending;
    private int activationTicks;
    private final NativeUiImages images = new NativeUiImages();
    private NativeUiRenderer renderer;
    private NativeUiAnimationLifecycle lifecycle;
    private boolean exitFinished;
    private long layoutRevision;
    private long nativeInputRevision;
    private NativeUiLayout.Box root;
    private NativeContainerGeometry geometry;
    private List<NativeUiPresentation.Draw> draws = List.of();
    private final NativeContainerDraws presentationDraws = new NativeContainerDraws();
    /**
     * -1 makes the first staleness check differ from any revision other than -1.
     */
    private long previousPresentationRevision = -1L;
    private double pointerX = -1.0;
    private double pointerY = -1.0;
    // Pointer position used by the last layout pass.
    private double layoutPointerX = -1.0;
    private double layoutPointerY = -1.0;
    private boolean cursorPlacement;
    private final NativeInventorySourceState tooltipSources = new NativeInventorySourceState();
    private long tooltipRevision;
    private NativeInventoryItemPresentation.BundleTooltip tooltipData;
    private NativeContainerInput nativeInput = inventoryInput;
    private PreferenceChange preferenceChange;

    private final NativeEquipmentPreview equipmentPreview =
            new NativeEquipmentPreview();

    private List<ItemStack> previous = List.of();
    private ItemStack previousCarried = ItemStack.EMPTY;
    private final Map<Integer, Preview> previews = new HashMap<>();
    private NativeUiScene.Node flightOwner;
    // Nodes covered by the vanilla cursor; these are skipped while drawing.
    private final Set<NativeUiScene.Node> vanillaCursor = Collections.newSetFromMap(new IdentityHashMap<>());
    private EditBox search;
    private NativeUiLayout.Box searchBox;
    private long imageRevision;
    private Boolean showTags;

    /**
     * Checks that each draw uses only mappings the subset action scope supports, and throws
     * IllegalArgumentException at the first one that does not.
     */
    private void requireSubsetMappings() {
        for (NativeUiPresentation.Draw draw : draws) {
            if (draw.box().node().has("inventory_slot") && NativeUiInput.parse(draw.box().node().properties())
                    .mappings().stream()
                    .anyMatch(mapping -> NativeContainerInput.cursorDropButton(mapping.target()) >= 0))
                throw new IllegalArgumentException("Native subset slot cursor drops are unavailable");
            if (!draw.box().node().has("inventory_actions")) continue;
            for (JsonElement value : draw.box().node().properties().getAsJsonArray("inventory_actions") ) {
                var mapping = value.getAsJsonObject();
                String target = mapping.get("to_button_id").getAsString();
                // Because && binds tighter than ||, the hovered-slot target is accepted from any
                // mapping. Auto-place-one is accepted only as a "pressed" mapping from menu_select
                // or menu_ok. Every other target throws.
                if (target.equals("button.container_slot_hovered") || target.equals("button.container_auto_place_one")
                        && mapping.get("mapping_type").getAsString().equals("pressed")
                        && Set.of("button.menu_select", "button.menu_ok")
                        .contains(mapping.get("from_button_id").getAsString())) continue;
                throw new IllegalArgumentException("Unsupported native subset input mapping");
            }
        }
    }

    void activate() {
        // Native activation only applies to a current screen with a subset scope and native
        // actions enabled.
        if (!current() || !actionScope.subset() || !nativeActions) return;
        activationPending = true;
        activationTicks = 0;
        send(NativeContainerAction.Mode.ACTIVATE, -1);
    }

    void activationResult(ClientPacketListener owner, NativeContainerStatus status) {
        // Statuses from another connection or menu, from an older sequence, or arriving when no
        // activation is pending are ignored. A late or foreign reply cannot activate or reject
        // this screen.
        if (owner != this.owner || !current() || !activationPending || status.menuId() != menu.containerId
                || status.sequence() != sequence) return;
        if (status.accepted()) {
            activationPending = false;
            activated = true;
            return;
        }
        fallback(new IllegalArgumentException("Server rejected native inventory action scope"));
    }

    private void send(NativeContainerAction.Mode mode, int slot) {
        if (!current()) return;
        ClientPlayNetworking.send(new NativeContainerActionPayload(new NativeContainerAction(
                menu.containerId, sequence, menu.getStateId(), mode, slot)));
    }

    private void deactivate() {
        try {
            if (activated || activationPending) send(NativeContainerAction.Mode.DEACTIVATE, -1);
        } finally {
            // The flags are cleared in finally, so a failed send still leaves the screen inactive,
            // and a later deactivate does not send again.
            activated = activationPending = false;
        }
    }

    /** Reads the server's `showTags` game rule, or null when it is unavailable. */
    private Boolean showTags() {
        // Gives null when the connection does not expose a UserConnection, so an unknown rule
        // compares equal to an unavailable one.
        if (!(owner.getConnection() instanceof IConnection connection)) return null;
        UserConnection user = connection.viaFabricPlus$getUserConnection();
        var rules = user == null ? null : user.get(GameRulesStorage.class);
        Object value = rules == null ? null : rules.getGameRule("showTags");
        return value instanceof Boolean rule ? rule : null;
    }

    @Override
    protected void containerTick() {
        // The enchanting book keeps ticking even after this screen stops being current.
        if (enchanting() && ordinary instanceof EnchantmentScreen book) book.tickBook();
        if (!current()) {
            if (authoredController()) fallback(new IllegalStateException("Native cooking presentation retired"));
            return;
        }
        // While closing, only the exit animations advance. The timeout, preference and staleness
        // checks are skipped.
        if (closing()) {
            try {
                lifecycle.advance(animationTime());
                // Close for real once the exit animations have finished.
                if (!exitFinished && lifecycle.exitComplete() && minecraft.gui.screen() == this) {
                    exitFinished = true;
                    super.onClose();
                }
            } catch (RuntimeException error) {
                fallback(error);
            }
            return;
        }
        // Activation is given 100 container ticks; activate() resets the counter for each request.
        if (activationPending && ++activationTicks >= 100) {
            fallback(new IllegalStateException("Native inventory activation timed out"));
            return;
        }
        if (waitingForPreference()
                && clock.getAsLong() - preferenceChange.sentAt >= 10_000_000_000L) {
            fallback(new IllegalStateException("Native cooking preference update timed out"));
            return;
        }
        if (geometry != null && geometry.hasPreferences()
                && !BedrockFurnacePreferences.available(owner.getConnection())) {
            fallback(new IllegalStateException("Native cooking preferences are unavailable"));
            return;
        }
        if (stale()) refreshSafely();
    }

    private List<NativeUiPresentation.Draw> updateDraws(
            double x, double y, NativeUiAnimations animations, long now) {
        return presentation instanceof NativePlayerPresentation player && !helping()
                ? presentationDraws.update(root, x, y, animations, nativeInput, now,
                player::selectedCell, player.selectionRevision())
                : presentationDraws.update(root, x, y, animations, nativeInput, now);
    }

    private boolean stale() {
        // Staleness covers the presentation revision, slot count, carried stack and every slot
        // item. It also covers beacon data, the showTags rule and the image revision. The slot
        // loop stops at the first difference.
        boolean changed = presentation.revision() != previousPresentationRevision
                || previous.size() != sceneSlots.size()
                || !ItemStack.matches(previousCarried, menu.getCarried());
        for (int i = 0; !changed && i < previous.size(); i++)
            changed = !ItemStack.matches(previous.get(i), sceneSlots.get(i).getItem());
        if (!changed && beacon() && menu instanceof BeaconMenu beacon
                && presentation instanceof NativeContainerPresentation container)
            changed = !container.data().equals(beaconData(beacon));
        return changed || !Objects.equals(showTags, showTags())
                || images.revision() != imageRevision;
    }

    private void refreshSafely() {
        try { refresh(); } catch (RuntimeException error) { fallback(error); }
    }

    public Slot nativeHoveredSlot(double x, double y) {
        if (!current() || closing() || geometry == null) return null;
        var index = geometry.hovered(x, y);
        // geometry.hovered may return -1; inactive slots are treated as not hovered.
        return index >= 0 && sceneSlots.get(index).isActive() ? sceneSlots.get(index) : null;
    }

    public boolean nativeIsHovering(Slot slot, double x, double y) {
        int index = sceneIndex(slot);
        return index >= 0 && current() && !closing() && geometry != null && geometry.contains(index, x, y);
    }

    private int sceneIndex(Slot slot) {
        // Java player inventory slots follow the logical contents in the scene.
        if (logical != null && !(slot instanceof NativeLogicalContents.LogicalSlot))
            return slot.index >= logicalJavaSlots && slot.index < logicalJavaSlots + 36 ? logical.size() + slot.index - logicalJavaSlots : -1;
        return slot.index;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (!current() || geometry == null) return;
        pointerX = mouseX;
        pointerY = mouseY;
        try {
        advanceCookingInput();
        advanceSourceInput(mouseX, mouseY);
        tooltipSources.frame(clock.getAsLong());
        // Checked again after retiring popup details below, since retiring can bump the tooltip
        // revision within the same frame.
        if (tooltipSources.revision() != tooltipRevision) refresh();
        long now = animationTime();
        lifecycle.advance(now);
        // Drop tooltip details owned by popups whose factory was retired.
        for (var retired : lifecycle.drainRetiredFactories())
            if (retired.name().equals("popup_tip_text"))
                tooltipSources.retireDetails(retired.get("factory_instance_id")
                        .getAsBigDecimal().longValueExact());
        if (tooltipSources.revision() != tooltipRevision) refresh();
        boolean layoutChanged = lifecycle.animations().layoutRevision() != layoutRevision;
        boolean visualChanged = nativeInput.visualRevision() != nativeInputRevision;
        // Pointer movement forces a relayout only while cursor placement is on. A partial layout
        // is tried first, and a full layout runs when it returns false.
        if ((layoutChanged || visualChanged || cursorPlacement && (pointerX != layoutPointerX || pointerY != layoutPointerY))
                && !partialLayout(now, mouseX, mouseY, layoutChanged, visualChanged)) layout(now, mouseX, mouseY);
        if (!closing() && updateWindows()) refresh();
        List<NativeUiPresentation.Draw> previousDraws = draws;
        draws = updateDraws(mouseX, mouseY, lifecycle.animations(), now);
        // This is a reference comparison: input layout and geometry are rebuilt only when
        // updateDraws returns a different list.
        if (draws != previousDraws) {
            if (authoredController()) nativeInput.layout(root, draws, width, height);
            updateGeometry();
        }
        // Nothing counts as hovered while the exit animation runs.
        hoveredSlot = closing() ? null : nativeHoveredSlot(mouseX, mouseY);
        if (hoveredSlot != null)
            if (authoredController()) tooltipData(hoveredSlot.getItem());
            else NativeInventoryItemPresentation.requireTooltip(hoveredSlot.getItem());
        previews.clear();
        float layer = Float.NaN;
        int stratumDraws = 0;
        for (var draw : draws) {
            var box = draw.box();
            // Nodes under the vanilla cursor are skipped, except progress bars while the cooking
            // hold is selecting.
            if (vanillaCursor.contains(box.node())
                    && !(cookingHold.selecting() && box.node().string("renderer", "")
                    .equals("progress_bar_renderer"))) continue;
            // Invisible draws are skipped before stratum counting, so they never count toward the
            // 32-draw limit.
            if (draw.alpha() <= 0f || box.visibleBounds().width() <= 0f
                    || box.visibleBounds().height() <= 0f) continue;
            // Start a new stratum per layer and after every 32 draws.
            if (layer != box.layer() || stratumDraws >= 32) {
                graphics.nextStratum();
                layer = box.layer();
                stratumDraws = 0;
            }
            stratumDraws++;
            var clip = box.clip();
            NativeUiScissor.enable(graphics, clip);
            try {
            String custom = box.node().string("renderer", "");
            String countSource = box.node().string("inventory_count", "");
            // Cursor counts are deliberately drawn by nothing here.
            if (countSource.equals("slot") || countSource.equals("bundle") || countSource.equals("selected")) count(graphics, box, draw.alpha());
            else if (countSource.equals("cursor")) { }
            else if (custom.equals("inventory_item_renderer")) item(graphics, box, mouseX, mouseY, draw.alpha());
            else if (custom.equals("progress_bar_renderer")) progress(graphics, box, draw.alpha());
            else if (custom.equals("flying_item_renderer") && box.node() == flightOwner()) flying(graphics, draw.alpha());
            else if (box.node().type().equals("custom")
                    && (custom.equals("live_horse_renderer") || custom.equals("live_player_renderer")))
                renderer.portrait(graphics, box, mouseX, mouseY, delta, draw.alpha());
            else if (box.node().type().equals("custom") && custom.equals("enchanting_book_renderer"))
                enchantingBook(graphics, box);
            else if (box.node().type().equals("custom") && custom.equals("banner_pattern_renderer"))
                bannerPattern(graphics, box);
            else if (box.node().type().equals("custom") && custom.equals("equipment_preview_renderer")
                    && menu.slots.size() > 3) equipmentPreview.draw(
                            graphics, box, menu.getSlot(3).getItem());
            else {
                renderer.draw(graphics, draw, lifecycle.animations());
                if (search != null && searchBox != null && box.node() == searchBox.node())
                    search.extractRenderState(graphics, mouseX, mouseY, delta);
            }
            } finally {
                // The scissor is reset after every draw, even when drawing throws.
                graphics.disableScissor();
            }
        }
        } catch (RuntimeException error) {
            // Any runtime failure during a frame drops the native presentation through fallback.
            fallback(error);
        }
    }

}
