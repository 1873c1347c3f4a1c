package com.viaversion.viafabricplus.bedrock.screen.container;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiText;
import com.viaversion.viaversion.libs.gson.JsonObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {
    private final ClientPacketListener owner;
    private final List<Slot> sceneSlots;
    private final NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical;
    private final NativeInventoryPresentation presentation;

    private final LongSupplier clock;
    private final NativeCookingHold cookingHold;
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    private NativeUiRenderer renderer;
    private NativeUiScene.Node scene;
    private NativeUiLayout.Box root;
    private List<NativeUiPresentation.Draw> draws = List.of();
    private Map<Integer, ItemStack> recipePreviews = Map.of();
    private Map<Integer, ItemStack> craftingPreview = Map.of();
    private NativeInventoryItemPresentation.BundleTooltip renderedBundle;

    private List<ItemStack> stoneOptions = List.of();

    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private final NativeInventoryFlights flights = new NativeInventoryFlights();
    private final Map<Integer, Preview> previews = new HashMap<>();
    private final Map<Integer, NativeInventoryFlights.Anchor> anchors = new HashMap<>();
    private NativeUiScene.Node flightOwner;
    private NativeUiLayout.Box anchorsRoot;

    private final Set<NativeUiScene.Node> vanillaCursor = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<NativeUiScene.Node> selectedCursorRoots = Collections.newSetFromMap(new IdentityHashMap<>());
    private SelectedPreview selectedPreview;

    private Slot drawingSlot;

    private void item(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, int mouseX, int mouseY, float alpha) {
        if (box.node().has("inventory_selected_slot")) {
            ItemStack stack = selectedItem(box.node());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                // Items render in a 16x16 square, so the box size is divided by 16. For example, a
                // 32x24 box gives a scale of 2 by 1.5.
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (box.node().has("option_slot")) {
            ItemStack stack = stoneOptions.get(box.node().get("option_slot").getAsInt());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (box.node().has("bundle_slot")) {
            ItemStack stack = bundleItem(box.node());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        // Cursor-following items are not drawn here.
        if (box.node().flag("inventory_cursor", false)) return;

        if (box.node().has("recipe_id")) {
            ItemStack stack = recipePreviews.get(box.node().get("recipe_id").getAsInt());
            // Recipe items are drawn only from previews keyed by recipe id. A missing entry is an
            // error, not an empty slot.
            if (stack == null) throw new IllegalArgumentException("Recipe item has no authoritative preview");
            if (box.visibleBounds().contains(mouseX, mouseY)) NativeInventoryItemPresentation.requireTooltip(stack);
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        ItemStack legacy = legacyItem(box.node());
        if (legacy != null) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(legacy, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        // Every item node that reaches this point must name a scene slot.
        if (!box.node().has("inventory_slot")) throw new IllegalArgumentException("Inventory item has no actual slot");
        int sceneIndex = box.node().get("inventory_slot").getAsInt();
        Slot slot = sceneSlots.get(sceneIndex);
        ItemStack heldPreview = cookingHold.preview(sceneIndex, slot.getItem());
        // Identity comparison: cookingHold.preview is expected to hand back the slot's own stack
        // when no hold applies. Any other instance means a held preview is drawn in place of the
        // live slot.
        if (heldPreview != slot.getItem()) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(heldPreview, 0, 0));
                previews.put(sceneIndex, new Preview(heldPreview, null));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        ItemStack ghost = craftingGhost(slot);
        if (!ghost.isEmpty()) {
            if (box.visibleBounds().contains(mouseX, mouseY)) NativeInventoryItemPresentation.requireTooltip(ghost);
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(ghost, 0, 0));
                previews.put(sceneIndex, new Preview(ghost.copy(), null));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        // This is set only while super.extractSlot runs, so that nativeDecorations can tie the
        // count it receives to this slot. It is cleared in the finally block so that calls made
        // outside slot drawing record nothing.
        drawingSlot = slot;
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(box.bounds().x(), box.bounds().y());
            graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
            // super.extractSlot draws the item at slot.x and slot.y, so this offset is cancelled
            // first so that the item lands at the box origin and takes the box scale.
            graphics.pose().translate(-slot.x, -slot.y);
            NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> super.extractSlot(graphics, slot, mouseX, mouseY));
        } finally {
            graphics.pose().popMatrix();
            drawingSlot = null;
        }
    }
    public void nativeDecorations(ItemStack stack, String count) {
        // Records the stack and count text that were actually drawn, keyed by scene index. Count
        // and durability nodes read this back through displayPreview.
        if (drawingSlot != null) previews.put(sceneIndex(drawingSlot), new Preview(stack.copy(), count));
    }
    @Override protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // A crafting ghost tooltip applies only to an empty hovered slot.
        ItemStack ghost = hoveredSlot != null && !hoveredSlot.hasItem() ? craftingPreview.get(hoveredSlot.index) : null;
        if (ghost != null && !isQuickCrafting && !closing()) {
            NativeInventoryItemPresentation.requireTooltip(ghost);
            graphics.setTooltipForNextFrame(font, ghost, mouseX, mouseY);
            return;
        }
        // Authored hover text wins over a stonecutter option, so the option lookup runs only when
        // there is no authored text.
        NativeUiScene.Node authored = current() && !closing() ? NativeUiPresentation.hoverText(draws) : null;
        ItemStack option = authored == null && current() && !closing() ? hoveredStoneOption(mouseX, mouseY) : null;
        if (authored != null) graphics.setTooltipForNextFrame(font, NativeUiText.hoverTextLines(font, authored, width), mouseX, mouseY);
        else if (option != null && !option.isEmpty()) graphics.setTooltipForNextFrame(font, option, mouseX, mouseY);
        else if (enchanting() && menu instanceof EnchantmentMenu enchanting && hoveredEnchantRow(mouseX, mouseY) >= 0) {
            List<Component> lines = enchantTooltip(enchanting, hoveredEnchantRow(mouseX, mouseY));
            if (!lines.isEmpty()) graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
        } else if (hoveredSlot == null || !ownsHoverText(scene, sceneIndex(hoveredSlot))) super.extractTooltip(graphics, mouseX, mouseY);
    }

    private ItemStack hoveredStoneOption(int mouseX, int mouseY) {
        // Draws are walked from last to first so that the topmost option wins. The first option
        // node under the mouse ends the search, even if its index is out of range.
        for (NativeUiPresentation.Draw draw : draws.reversed()) {
            NativeUiScene.Node node = draw.box().node();
            if (node.has("option_slot") && draw.alpha() > 0.0F && draw.box().visibleBounds().contains(mouseX, mouseY)) {
                int index = node.get("option_slot").getAsInt();
                // Outside the stonecutter, or for an index outside the options list, this yields
                // no option.
                return stonecutter() && index >= 0 && index < stoneOptions.size() ? stoneOptions.get(index) : null;
            }
        }
        return null;
    }

    private static boolean ownsHoverText(NativeUiScene.Node node, int slot) {
        if (node == null || slot < 0) return false;
        if (node.type().equals("custom") && node.string("renderer", "").equals("hover_text_renderer")
            && node.has("inventory_slot") && node.get("inventory_slot").getAsInt() == slot) return true;
        for (NativeUiScene.Node child : node.children()) if (ownsHoverText(child, slot)) return true;
        return false;
    }

    private ItemStack craftingGhost(Slot slot) {
        ItemStack ghost = craftingPreview.get(slot.index);
        // A ghost shows only on an empty slot that is not part of the quick-craft drag in
        // progress.
        return ghost != null && !slot.hasItem() && (!isQuickCrafting || !quickCraftSlots.contains(slot)) ? ghost : ItemStack.EMPTY;
    }

    /**
     * The preview recorded while drawing is preferred. Without one, it is recomputed as the
     * crafting ghost, then the cooking hold.
     */
    private Preview displayPreview(int index) {
        Preview rendered = previews.get(index);
        if (rendered != null) return rendered;
        Slot slot = sceneSlots.get(index);
        ItemStack ghost = craftingGhost(slot);
        return new Preview(ghost.isEmpty() ? cookingHold.preview(index, slot.getItem()) : ghost, null);
    }

    private void count(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha) {
        // "bundle" and "selected" counts read their own sources. Any other value requires an
        // inventory_slot property.
        Preview preview = box.node().string("inventory_count", "").equals("bundle") ? new Preview(bundleItem(box.node()), null)
            : box.node().string("inventory_count", "").equals("selected") ? new Preview(selectedItem(box.node()), null)
            : displayPreview(box.node().get("inventory_slot").getAsInt());
        String count = NativeInventoryItemPresentation.countText(preview.stack.getCount(), preview.count);
        // An empty count text draws no label.
        if (count.isEmpty()) return;
        renderer.label(graphics, box, alpha, renderer.styled(box.node(), Component.literal(count)));
    }

    private ItemStack bundleItem(NativeUiScene.Node node) {
        if (renderedBundle == null) throw new IllegalArgumentException("Native bundle preview has no retained source");
        return renderedBundle.item(node);
    }

    private ItemStack selectedItem(NativeUiScene.Node node) {
        // The snapshot must belong to the same selected slot, or drawing fails. A copy is returned
        // so that drawing cannot change the snapshot.
        if (selectedPreview == null || node.get("inventory_selected_slot").getAsInt() != selectedPreview.slot) {
            throw new IllegalArgumentException("Selected item image has no current source snapshot");
        }
        return selectedPreview.stack.copy();
    }
    private void progress(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha) {
        NativeUiLayout.Box progress = box;
        com.google.gson.JsonObject bag = box.node().properties().getAsJsonObject("property_bag");
        // Durability bars are fed from the previewed stack. The properties are deep-copied so that
        // the shared scene node is never changed. For example, max damage 250 with damage 50 gives
        // a current amount of 200. The bar is visible only for damageable, damaged stacks.
        if (bag != null && bag.has("is_durability") && bag.get("is_durability").getAsBoolean() && box.node().has("inventory_slot")) {
            Preview preview = displayPreview(box.node().get("inventory_slot").getAsInt());
            com.google.gson.JsonObject props = box.node().properties().deepCopy();
            props.addProperty("touch_progress_bar_visible", preview.stack.isDamageableItem() && preview.stack.isDamaged());
            props.addProperty("progress_bar_total_amount", preview.stack.getMaxDamage());
            props.addProperty("progress_bar_current_amount", preview.stack.getMaxDamage() - preview.stack.getDamageValue());
            NativeUiScene.Node node = new NativeUiScene.Node(box.node().name(), box.node().type(), props, box.node().children(), box.node().action());
            progress = new NativeUiLayout.Box(node, box.bounds(), box.clip(), box.content(), box.scrollViewport(), box.layer(), box.children());
        }
        for (NativeInventoryProgress.Quad quad : NativeInventoryProgress.quads(progress, alpha, minecraft.getWindow().getGuiScale())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(quad.bounds().x(), quad.bounds().y());
                // A 1x1 fill is scaled to the quad size, so quads with fractional widths and
                // heights still draw at their exact bounds.
                graphics.pose().scale(quad.bounds().width(), quad.bounds().height());
                graphics.fill(0, 0, 1, 1, quad.color().argb());
            } finally { graphics.pose().popMatrix();
            }
        }
    }
    private void flying(GuiGraphicsExtractor graphics, float alpha) {
        for (NativeInventoryFlights.Frame frame : flights.frames(clock.getAsLong())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(frame.x(), frame.y());
                graphics.pose().scale(frame.scale(), frame.scale());
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, new NativeInventoryItemStyle(alpha, 1.0F), () -> graphics.item(frame.stack(), 0, 0));
            } finally { graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Post-order walk: a node counts as selected when it or any descendant shows the selected
     * slot. Only follows_cursor nodes among these become roots.
     */
    private boolean selectedCursorNodes(NativeUiScene.Node node) {
        boolean selected = node.has("inventory_selected_slot");
        for (NativeUiScene.Node child : node.children()) selected |= selectedCursorNodes(child);
        if (selected && node.flag("follows_cursor", false)) selectedCursorRoots.add(node);
        return selected;
    }

    /**
     * selectedCursorRoots must be filled by selectedCursorNodes before this runs. follows_cursor
     * is inherited down the tree, and everything under a selected cursor root is kept out of
     * vanillaCursor.
     */
    private void cursor(NativeUiScene.Node node, boolean inherited, boolean selectedParent) {
        boolean cursor = inherited || node.flag("follows_cursor", false);
        boolean selected = selectedParent || selectedCursorRoots.contains(node);
        if (cursor && !selected) vanillaCursor.add(node);
        for (NativeUiScene.Node child : node.children()) cursor(child, cursor, selected);
    }

    private Map<Integer, NativeInventoryFlights.Anchor> anchors() {
        // The anchors are cached per layout root by identity and rebuilt only when the root
        // instance changes. A null root leaves them empty.
        if (anchorsRoot != root) {
            anchors.clear();
            flightOwner = null;
            if (root != null) anchors(root);
            anchorsRoot = root;
        }
        return anchors;
    }

    private NativeUiScene.Node flightOwner() {
        anchors();
        return flightOwner;
    }

    private void anchors(NativeUiLayout.Box box) {
        NativeUiScene.Node node = box.node();
        // The first flying_item_renderer in depth-first order owns flights, and later ones are
        // ignored.
        if (flightOwner == null && node.string("renderer", "").equals("flying_item_renderer")) flightOwner = node;
        // Zero-size boxes give no anchor. putIfAbsent keeps the first box found for each slot, and
        // its scale is the width divided by 16.
        if (node.has("inventory_slot") && node.has("collection")
            && box.bounds().width() > 0.0F && box.bounds().height() > 0.0F) {
            anchors.putIfAbsent(node.get("inventory_slot").getAsInt(), new NativeInventoryFlights.Anchor(box.bounds().x(), box.bounds().y(), box.bounds().width() / 16.0F));
        }
        for (NativeUiLayout.Box child : box.children()) anchors(child);
    }

    @Override protected void slotClicked(Slot slot, int index, int button, ContainerInput input) {
        if (closing()) return;
        if (!current()) return;
        // A click is handled only outside a subset action scope and when there are no logical
        // contents. In every other case it is dropped without any action.
        if (!actionScope.subset() && logical == null) {
            // On a crafter, a plain pickup with an empty cursor on an empty, enabled grid slot
            // (index 0 to 8) goes to crafterSlotState instead of the vanilla click.
            if (crafter() && slot != null && slot.index < 9 && !slot.hasItem() && input == ContainerInput.PICKUP && menu.getCarried().isEmpty() && menu instanceof CrafterMenu crafter && !crafter.isSlotDisabled(slot.index)) { crafterSlotState(slot.index, false); return; }
            // A quick move on a slot whose drawn node maps to button.container_auto_destroy
            // becomes an auto-destroy action. If that action is unavailable, the screen falls
            // back.
            if (presentation instanceof NativePlayerPresentation && input == ContainerInput.QUICK_MOVE
                && draws.stream().map(draw -> draw.box().node()).anyMatch(node -> node.has("inventory_slot") && node.get("inventory_slot").getAsInt() == index
                    && NativeUiInput.parse(node.properties()).mappings().stream().anyMatch(mapping -> mapping.target() == NativeUiInput.symbol("button.container_auto_destroy")))) {
                if (!BedrockNativePlayerInventory.autoDestroyAvailable(owner, menu)) fallback(new IllegalArgumentException("Native Creative hotbar destruction is unavailable"));
                else { BedrockNativePlayerInventory.action(owner, menu, index, NativePlayerInventoryAction.Kind.AUTO_DESTROY); refreshSafely(); }
                return;
            }
            super.slotClicked(slot, index, button, input);
            refreshSafely();
            return;
        }
    }

    private record Preview(ItemStack stack, String count) {
    }


    private record Prepared(Font font, int width, int height) {
    }
    private record SelectedPreview(int slot, ItemStack stack, Boolean showTags, ContainerUi.SelectedItem bindings) {
    }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) { }

    /**
     * With no layout root, every click counts as outside.
     */
    protected boolean hasClickedOutside(double x, double y, int left, int top) { return root == null || !root.bounds().contains(x, y); }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // While closing, scrolls are consumed. On a screen that is not current, they are passed
        // on. While waiting for a preference, they are consumed.
        if (closing()) return true;
        if (!current()) return false;
        if (waitingForPreference()) return true;
        // The scroll is consumed only when a scroll container took it. Otherwise vanilla handling
        // applies.
        if (!scroll.wheel(root, x, y, horizontal, vertical)) return super.mouseScrolled(x, y, horizontal, vertical);
        scrollAnimation(true);
        refreshSafely();
        return true;
    }
}
