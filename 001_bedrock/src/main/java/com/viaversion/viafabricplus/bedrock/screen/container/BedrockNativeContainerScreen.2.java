package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.api.settings.base.EnumSetting;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.BedrockCartographyScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeCookingControlStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SelectableRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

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
    private final NativeCookingSourceInput sourceInput;
    private final int inventoryInputMode;
    private final BooleanSupplier currentOwner;
    private final NativeUiImages images = new NativeUiImages();
    private NativeUiRenderer renderer;
    private Prepared prepared;
    private final NativeInventorySourceState tooltipSources = new NativeInventorySourceState();
    private NativeContainerInput nativeInput = inventoryInput;

    private List<Holder<BannerPattern>> loomOptions = List.of();

    private String anvilName = "";

    private record Preview(ItemStack stack, String count) {
    }

    private record Prepared(Font font, int width, int height) {
    }

    private record SelectedPreview(int slot, ItemStack stack, Boolean showTags, ContainerUi.SelectedItem bindings) {
    }

    // Draws either a loom option cell (single pattern on gray) or the loom's current result banner.
    private void bannerPattern(GuiGraphicsExtractor graphics, NativeUiLayout.Box box) {
        boolean optionCell = box.node().has("option_slot");
        DyeColor base;
        BannerPatternLayers layers;
        if (optionCell) {
            int index = box.node().get("option_slot").getAsInt();
            // An option index outside the current loom options draws nothing, and nothing is
            // pushed that would need undoing.
            if (index < 0 || index >= loomOptions.size()) {
                return;
            }
            // Option cells always show one white pattern on a gray base, whatever banner is in the
            // loom.
            base = DyeColor.GRAY;
            layers = new BannerPatternLayers.Builder().add(loomOptions.get(index), DyeColor.WHITE).build();
        } else {
            if (!(menu instanceof LoomMenu loom)) {
                return;
            }
            ItemStack result = loom.getResultSlot().getItem();
            if (!(result.getItem() instanceof BannerItem banner)) {
                return;
            }
            base = banner.getColor();
            // A result banner with no pattern component uses the empty layers, so only the dyed
            // base is drawn.
            layers = result.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        }
        NativeUiLayout.Rect bounds = box.bounds();
        // The 64 by 64 banner sprite is drawn past the box's scaled 20 by 40 area, so the scissor
        // clips it to the box bounds.
        graphics.enableScissor(Math.round(bounds.x()), Math.round(bounds.y()), Math.round(bounds.x() + bounds.width()),
                Math.round(bounds.y() + bounds.height()));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(bounds.x(), bounds.y());
            // The box is treated as 20 by 40 units. For example, bounds of 40 by 80 pixels give a
            // scale of 2 on both axes.
            graphics.pose().scale(bounds.width() / 20.0F, bounds.height() / 40.0F);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, graphics.getSprite(Sheets.BANNER_BASE), -1, -1, 64, 64,
                    base.getTextureDiffuseColor());
            for (BannerPatternLayers.Layer layer : layers.layers()) {
                // Option cells prefer a flat pattern texture from the resource pack when one exists.
                NativeUiImages.Image flat = optionCell
                        ? images.optionalImage(JsonUiProgram.textureId("textures/entity/banner/banner_"
                        + layer.pattern().value().assetId().getPath())) : null;
                if (flat != null) {
                    graphics.innerBlit(RenderPipelines.GUI_TEXTURED, flat.id(), -1, 63, -1, 63, 0.0F, 1.0F, 0.0F, 1.0F,
                            -986896);
                    continue;
                }
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                        graphics.getSprite(Sheets.getBannerSprite(layer.pattern())), -1, -1, 64, 64,
                        layer.color().getTextureDiffuseColor());
            }
        } finally {
            graphics.pose().popMatrix();
            graphics.disableScissor();
        }
    }

    private List<ItemStack> stoneOptions = List.of();

    private List<ItemStack> stoneOptions(StonecutterMenu stonecutter) {
        ContextMap context = SlotDisplayContext.fromLevel(minecraft.level);
        List<ItemStack> options = new ArrayList<>();
        for (SelectableRecipe.SingleInputEntry<StonecutterRecipe> entry : stonecutter.getVisibleRecipes().entries()) {
            options.add(entry.recipe().optionDisplay().resolveForFirstStack(context));
        }
        // The result is an unmodifiable copy.
        return List.copyOf(options);
    }

    private void selectStone(int index) {
        // Indices are checked against the menu's visible recipe count, not against the
        // stoneOptions list.
        if (menu instanceof StonecutterMenu stonecutter
                && (index >= 0 && index < stonecutter.getNumberOfVisibleRecipes())) {
            // A button click is sent to the server only when the local menu accepts it. The screen
            // refreshes either way.
            if (stonecutter.clickMenuButton(minecraft.player, index)) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, index);
            }
            refreshSafely();
            return;
        }
    }

    private final NativeEquipmentPreview equipmentPreview = new NativeEquipmentPreview();

    public BedrockCartographyScreen cartography() {
        // This returns null unless the wrapped screen is a cartography screen.
        return ordinary instanceof BedrockCartographyScreen cartography ? cartography : null;
    }

    private List<ItemStack> previous = List.of();
    private ItemStack previousCarried = ItemStack.EMPTY;
    private boolean fallingBack;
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
    private EditBox search;
    private boolean searchInput;
    private boolean searchTextInput;
    private NativeUiLayout.Box searchBox;
    private boolean synchronizingSearch;
    private long imageRevision;
    private Boolean showTags;
    private NativeUiLayout solver;
    private long structureRevision;
    private NativeUiScene.Node solvedScene;
    private int solvedWidth;
    private int solvedHeight;

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, ContainerUi program, ContainerUi.Kind kind, boolean nativeActions, long sequence,
            List<Integer> data) {
        // This defaults the clock to System::nanoTime.
        this(owner, ordinary, inventory, title, program, kind, nativeActions, sequence, data, System::nanoTime);
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, ContainerUi program, ContainerUi.Kind kind, boolean nativeActions, long sequence,
            List<Integer> data, int containerSlots,
            NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical) {
        // This uses the default nanoTime clock and checks whether the screen is current through
        // BedrockNativeContainers for this owner and menu.
        this(owner, ordinary, inventory, title, new NativeContainerPresentation(program, kind, containerSlots, data),
                nativeActions, sequence, System::nanoTime,
                () -> BedrockNativeContainers.current(owner, ordinary.getMenu()), logical);
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, ContainerUi program, ContainerUi.Kind kind, boolean nativeActions, long sequence,
            List<Integer> data, LongSupplier clock) {
        this(owner, ordinary, inventory, title, new NativeContainerPresentation(program, kind, data), nativeActions,
                sequence, clock);
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, NativeInventoryPresentation presentation, boolean nativeActions, long sequence,
            LongSupplier clock) {
        this(owner, ordinary, inventory, title, presentation, nativeActions, sequence, clock,
                () -> BedrockNativeContainers.current(owner, ordinary.getMenu()));
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, NativeInventoryPresentation presentation, boolean nativeActions, long sequence,
            LongSupplier clock, BooleanSupplier currentOwner) {
        // With no logical contents, the scene uses the menu's own slots.
        this(owner, ordinary, inventory, title, presentation, nativeActions, sequence, clock, currentOwner, null);
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, NativeInventoryPresentation presentation, boolean nativeActions, long sequence,
            LongSupplier clock, BooleanSupplier currentOwner,
            NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical) {
        super(ordinary.getMenu(), inventory, title);
        logicalJavaSlots = logical == null ? 0 : ContainerUi.Kind.LOGICAL_CHEST.javaContainerSlots(logical.size());
        // A logical inventory only works with native actions and a menu of exactly
        // logicalJavaSlots chest slots plus 36 player slots. Any other shape is rejected here,
        // before any field that relies on it is set.
        if (logical != null && (!nativeActions || menu.slots.size() != logicalJavaSlots + 36)) {
            throw new IllegalArgumentException("Logical native inventory needs native actions and matching chest rows");
        }
        this.logical = logical;
        if (logical == null) {
            sceneSlots = menu.slots;
        } else {
            // Logical slots replace the Java chest slots; the 36 player inventory slots follow them.
            List<Slot> slots = new ArrayList<>(logical.slots());
            // This sublist assumes the player's 36 slots come right after the chest slots. With a
            // logical chest of N Java slots, it takes menu indices N to N+35.
            slots.addAll(menu.slots.subList(logicalJavaSlots, logicalJavaSlots + 36));
            // The scene slot list is fixed at construction. Later changes to the logical or menu
            // slot lists do not change which Slot objects it holds.
            sceneSlots = List.copyOf(slots);
        }
        // When wrapping another native screen, its original() is kept instead of the wrapper
        // itself. Later checks such as the cartography one look at what original() returns.
        this.ordinary = ordinary instanceof BedrockNativeContainerScreen nativeScreen ? nativeScreen.original()
                : ordinary;
        // The anvil text field reads the local anvilName and sends edits through renameAnvilItem.
        if (presentation instanceof NativeContainerPresentation container && container.kind() == ContainerUi.Kind.ANVIL) {
            container.textField(new NativeContainerPresentation.TextField() {
                @Override
                public String value() {
                    return BedrockNativeContainerScreen.this.anvilName;
                }

                @Override
                public void edit(String value) {
                    BedrockNativeContainerScreen.this.renameAnvilItem(value);
                }
            });
        }
        // This checks this.ordinary rather than the parameter, so a cartography screen behind a
        // wrapping native screen still gets its name field.
        if (presentation instanceof NativeContainerPresentation container1
                && container1.kind() == ContainerUi.Kind.CARTOGRAPHY
                && this.ordinary instanceof BedrockCartographyScreen cartography) {
            container1.textField(new NativeContainerPresentation.TextField() {
                @Override
                public String value() {
                    return cartography.mapName();
                }

                @Override
                public void edit(String value) {
                    cartography.editMapName(value);
                }
            });
        }
        this.owner = owner;
        this.presentation = presentation;
        this.nativeActions = nativeActions;
        this.sequence = sequence;
        this.clock = clock;
        // The hold starts at the clock's time at construction. Pass a clock to the constructor to
        // control timing.
        cookingHold = new NativeCookingHold(clock.getAsLong());
        this.currentOwner = currentOwner;
        EnumSetting<NativeCookingControlStyle> controls = presentation instanceof NativeCookingPresentation
                ? ViaFabricPlusBedrock.impl().settings().nativeCookingControls() : null;
        // Input mode 1 is used when there is no cooking control setting or its value is null.
        inventoryInputMode = controls != null && controls.value() != null
                ? controls.value().inputMode() : 1;
        tooltipSources.inputMode(inventoryInputMode);
        // Only cooking presentations get source input. For all others it stays null.
        sourceInput = presentation instanceof NativeCookingPresentation cooking
                ? new NativeCookingSourceInput(tooltipSources, this::sourceCell,
                new NativeCookingSourceInput.Transport() {
            @Override
            public boolean available() {
                // Source actions start only when the cooking presentation is idle and has sources
                // available.
                return cooking.idle() && cooking.sourcesAvailable();
            }

            @Override
            public boolean drawing() {
                return cooking.sourceDrawing() && !cooking.expired();
            }

            @Override
            public boolean start(int source, int destination, int quantity, NativeCookingSourceAction.Kind kind) {
                return cooking.source(source, destination, quantity, kind,
                        action -> ClientPlayNetworking.send(new NativeCookingSourcePayload(action)));
            }

            @Override
            public void visit(int slot) {
                BedrockNativeContainerScreen.this.sendDragInput(slot, 1);
            }

            @Override
            public void pickup(int slot, int button) {
                BedrockNativeContainerScreen.this.slotClicked(BedrockNativeContainerScreen.this.menu.getSlot(slot),
                        slot, button, ContainerInput.PICKUP);
            }

            @Override
            public void finish() {
                // The closing drag input is sent only while this screen is still current. The
                // cooking side's source drawing is finished in either case.
                if (BedrockNativeContainerScreen.this.current()) {
                    BedrockNativeContainerScreen.this.sendDragInput(-999, 2);
                }
                cooking.finishSourceDrawing();
            }
        }) : null;
    }

    boolean updateData(ClientPacketListener owner, NativeContainerData update) {
        // An update is applied only if owner, current status, menu id, sequence and kind all
        // match. Otherwise it is ignored and false is returned.
        if (owner == this.owner && current() && update.menuId() == menu.containerId && update.sequence() == sequence
                && presentation instanceof NativeContainerPresentation container && update.kind() == container.kind()) {
            container.data(update.data());
            return true;
        }
        return false;
    }

    void prepare(Font font, int width, int height) {
        // Prepared is cleared first, so a refresh that throws leaves no stale preparation for init
        // to reuse.
        prepared = null;
        this.width = width;
        this.height = height;
        // The old renderer is closed before it is replaced, so it is not leaked on each prepare.
        if (renderer != null) {
            renderer.close();
        }
        renderer = new NativeUiRenderer(font, images);
        refresh();
        prepared = new Prepared(font, width, height);
    }

    @Override
    protected void init() {
        super.init();
        // Offsets are forced to zero, so layout and slot coordinates are used without shifting.
        leftPos = 0;
        topPos = 0;
        // A preparation is used at most once. Init skips the rebuild only when font and size match
        // it exactly and nothing is stale.
        Prepared prepared = this.prepared;
        this.prepared = null;
        if (prepared != null && prepared.font() == font && prepared.width() == width && prepared.height() == height && !stale()) {
            return;
        }
        if (renderer != null) {
            renderer.close();
        }
        renderer = new NativeUiRenderer(font, images);
        refresh();
    }

    @Override
    protected void setInitialFocus() {
        // Authored controllers keep vanilla from picking a focused widget.
        if (!authoredController()) {
            super.setInitialFocus();
        }
    }

    @Override
    protected void repositionElements() {
        // Search focus is recorded before the superclass rebuilds widgets, so it can be restored
        // afterward. Any runtime failure during repositioning switches to fallback instead of
        // propagating.
        boolean focused = search != null && getFocused() == search;
        try {
            super.repositionElements();
            if (focused && searchInput && search.visible && search.active && current() && !closing()) {
                focusSearch();
            }
        } catch (RuntimeException unsupported) {
            fallback(unsupported);
        }
    }

    private void focusSearch() {
        searchInput = true;
        setFocused(search);
        synchronizeSearchInput();
    }

    private boolean searchHovered() {
        return search != null && search.visible && search.active
                && searchBox != null && nativeInput.hovered(searchBox.node(), NativeUiInput.symbol("button.search_bar_hovered"));
    }

    private void synchronizeSearchInput() {
        boolean active = current() && !closing() && search != null && search.visible && search.active
                && (searchInput || searchHovered());
        // Nothing is reported while text input is off and was already off. A report is only
        // skipped when there is no change from inactive.
        if (!active && !searchTextInput) {
            return;
        }
        searchTextInput = active;
        minecraft.onTextInputFocusChange(this, active);
    }

    private void releaseSearch() {
        searchInput = false;
        if (getFocused() == search) {
            setFocused(null);
        }
        // Text input loss is reported only if focus was previously reported.
        if (searchTextInput) {
            searchTextInput = false;
            minecraft.onTextInputFocusChange(this, false);
        }
    }

    private NativeInventoryHelp help() {
        if (presentation instanceof NativePlayerPresentation player) return player.help();
        if (presentation instanceof NativeCookingPresentation cooking) return cooking.help();
        if (presentation instanceof NativeContainerPresentation container) return container.help();
        return null;
    }

    private boolean helping() {
        // help() is called twice here, so both calls must agree on the same presentation.
        return help() != null && help().active();
    }

    private void openHelp() {
        if (presentation instanceof NativePlayerPresentation player) {
            player.openHelp();
        } else if (presentation instanceof NativeCookingPresentation cooking) {
            cooking.openHelp();
        } else if (presentation instanceof NativeContainerPresentation container) {
            container.openHelp();
        }
    }

    private boolean authoredController() {
        // Cooking and player presentations always count as authored. Containers count only with
        // local controls or while help is active.
        return presentation instanceof NativeCookingPresentation
                || presentation instanceof NativePlayerPresentation
                || presentation instanceof NativeContainerPresentation container && (container.localControls() || helping());
    }

    private boolean current() {
        return currentOwner.getAsBoolean();
    }
}
