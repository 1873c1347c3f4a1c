package com.viaversion.viafabricplus.bedrock.screen.container;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimationLifecycle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimations;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiCursorPlacement;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;
import net.draberia.viabedrock.protocol.model.InventoryOptions;

public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {
    private final ClientPacketListener owner;
    private final List<Slot> sceneSlots;
    private final NativeInventoryPresentation presentation;
    private final NativeCookingHold cookingHold;
    private final NativeCookingSourceInput sourceInput;
    /**
     * The default scope is not a subset and names no slots.
     */
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    private NativeUiRenderer renderer;
    private NativeUiScene.Node scene;
    private NativeUiAnimationLifecycle lifecycle;
    private boolean exitFinished;
    private long layoutRevision;
    private long nativeInputRevision;
    private NativeUiLayout.Box root;
    private NativeContainerGeometry geometry;
    private List<NativeUiPresentation.Draw> draws = List.of();
    private Map<Integer, Set<String>> recipeActions = Map.of();
    private final Map<Integer, String> pointerSources = new HashMap<>();
    private final Map<Integer, String> dropSources = new HashMap<>();
    private double pointerX = -1;
    private double pointerY = -1;
    private double layoutPointerX = -1;
    private double layoutPointerY = -1;
    private boolean cursorPlacement;
    private final NativeInventorySourceState tooltipSources = new NativeInventorySourceState();
    private final Set<Integer> capturedButtons = new HashSet<>();
    private final Set<Integer> nativeButtons = new HashSet<>();
    private NativeContainerInput nativeInput = inventoryInput;
    private boolean helpView;
    private boolean keyboardPressed;
    private RecipePress recipePress;
    private record RecipePress(int button, int recipe, NativeCookingAction.Mode mode) {
    }
    /**
     * The crafter's nine slot toggles, disabled_button0 through disabled_button8.
     */
    private static final List<String> CRAFTER_SLOT_BUTTONS = IntStream.range(0, 9)
        .mapToObj(slot -> "disabled_button" + slot)
        .toList();
    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private NativeUiLayout.Box anchorsRoot;
    /**
     * Identity-based sets, so nodes are compared by reference and never by equals.
     */
    private final Set<NativeUiScene.Node> vanillaCursor = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<NativeUiScene.Node> selectedCursorRoots = Collections.newSetFromMap(new IdentityHashMap<>());
    private EditBox search;
    private boolean searchInput;
    private NativeUiLayout.Box searchBox;
    private boolean synchronizingSearch;
    private NativeUiLayout solver;
    private long structureRevision;
    private NativeUiScene.Node solvedScene;
    private int solvedWidth;
    private int solvedHeight;
    private void layout(final long now, final double pointerX, final double pointerY) {
        final NativeUiAnimations animations = lifecycle.animations();
        lifecycle.advance(now);
        if (authoredController()) {
            nativeInput.prepare(scene);
        }
        renderer.prepare(scene);
        cursorPlacement = false;
        selectedCursorRoots.clear();
        selectedCursorNodes(scene);
        vanillaCursor.clear();
        cursor(scene, false, false);
        final var cursor = new NativeUiCursorPlacement((float) this.pointerX, (float) this.pointerY, true);
        solver = new NativeUiLayout(renderer, animations);
        solvedScene = scene;
        solvedWidth = width;
        solvedHeight = height;
        root = solver.layout(scene, width, height, scroll.offsets(scene), node -> {
            // Cursor roots are matched by node identity, so a structurally equal node elsewhere in
            // the tree is not pulled to the cursor.
            if (selectedCursorRoots.contains(node)) {
                cursorPlacement = true;
                return cursor;
            }
            // The double negation means "any child is visible and not ignored". A bundle tooltip
            // with no such child keeps its authored position instead of following the cursor.
            if (node.string("renderer", "").equals("bundle_tooltip_renderer")
                && !node.children().stream().noneMatch(child -> child.flag("visible", true) && !child.flag("ignored", false))) {
                cursorPlacement = true;
                return cursor;
            }
            return null;
        });
        // A full solve covers every pending visual, move and resize change. Draining them here
        // keeps the next partial pass from replaying changes already in this layout.
        nativeInput.takeVisualChanges();
        animations.takeMoved();
        animations.takeResized();
        structureRevision = animations.structureRevision();
        placed(now, pointerX, pointerY);
    }

    private boolean partialLayout(
        final long now,
        final double pointerX,
        final double pointerY,
        final boolean layoutChanged,
        final boolean visualChanged
    ) {
        // A partial pass reuses the previous solver only while the scene object and the screen
        // size match what it solved. Otherwise the caller must run a full layout.
        if (solver == null || solvedScene != scene || solvedWidth != width || solvedHeight != height) return false;
        final NativeUiAnimations animations = lifecycle.animations();
        // Moves and resizes can be replayed only if no node was added or removed since the last
        // full solve. A new structure revision forces a full layout.
        if (layoutChanged && animations.structureRevision() != structureRevision) return false;
        if (authoredController()) nativeInput.prepare(scene);
        final var cursor = new NativeUiCursorPlacement((float) this.pointerX, (float) this.pointerY, true);
        var root = (NativeUiLayout.Box) null;
        // A null from animate, restate or the missing change list means the solver could not apply
        // the change in place. The false result falls back to a full layout.
        if (layoutChanged && (root = solver.animate(animations.takeMoved(), animations.takeResized(), cursor)) == null) return false;
        if (visualChanged) {
            final var buttons = nativeInput.takeVisualChanges();
            if (buttons == null || (root = solver.restate(buttons, cursor)) == null) return false;
        }
        // With no layout or visual change, only cursor-anchored boxes are moved, to the current
        // pointer.
        if (root == null) root = solver.reposition(cursor);
        this.root = root;
        placed(now, pointerX, pointerY);
        return true;
    }

    private void placed(final long now, final double pointerX, final double pointerY) {
        final NativeUiAnimations animations = lifecycle.animations();
        // The pointer used to place cursor-anchored boxes comes from the fields, not the
        // parameters. The parameters only feed draw state.
        layoutPointerX = this.pointerX;
        layoutPointerY = this.pointerY;
        draws = updateDraws(pointerX, pointerY, animations, now);
        if (authoredController()) nativeInput.layout(root, draws, width, height);
        updateGeometry();
        reconcileSearch();
        anchorsRoot = null;
        layoutRevision = animations.layoutRevision();
        nativeInputRevision = nativeInput.visualRevision();
    }

    private String nativeHelpKey(final String name) {
        final var options = Minecraft.getInstance().options;
        final var key = switch (name) {
            case "_input_key.inventory" -> options.keyInventory;
            case "_input_key.forward" -> options.keyUp;
            case "_input_key.back" -> options.keyDown;
            case "_input_key.left" -> options.keyLeft;
            case "_input_key.right" -> options.keyRight;
            case "_input_key.jump" -> options.keyJump;
            case "_input_key.sneak" -> options.keyShift;
            case "_input_key.sprint" -> options.keySprint;
            case "_input_key.attack" -> options.keyAttack;
            case "_input_key.use" -> options.keyUse;
            case "_input_key.chat" -> options.keyChat;
            default -> null;
        };
        // An unknown placeholder gives null. Known ones give the current bound key's label.
        return key == null ? null : key.getTranslatedKeyMessage().getString();
    }

    @Override
    public boolean closeOnPlayerHurt() {
        return current() && scene != null && scene.flag("close_on_player_hurt", false);
    }

    public boolean closing() {
        return lifecycle != null && lifecycle.exiting();
    }

    @Override
    public void onClose() {
        // Re-entry is ignored while an exit animation runs or after the real close. exitFinished
        // makes super.onClose run at most once.
        if (!current() || closing() || exitFinished) return;
        // An open help view takes the close request for itself and the container stays open.
        if (help() != null && help().close()) {
            refreshSafely();
            return;
        }
        try {
            if (sourceInput != null && inputMode() == 2) sourceInput.finish();
            finishDragInput();
            // When an exit animation starts, the screen stays open and all held input is released
            // now. It returns without closing, so input cannot act during the animation.
            if (lifecycle != null && lifecycle.requestExit(animationTime())) {
                setDragging(false);
                scroll.release();
                releaseSearch();
                setFocused(null);
                // The pending press is cleared before its release (phase 2) is sent, so a throw
                // from the send cannot cause it to be sent again.
                final var press = recipePress;
                recipePress = null;
                if (press != null) BedrockNativeCooking.action(owner, menu, press.recipe, press.mode, 2);
                capturedButtons.clear();
                nativeButtons.clear();
                pointerSources.clear();
                dropSources.clear();
                keyboardPressed = false;
                deactivate();
                return;
            }
        } catch (RuntimeException closeFailure) {
            fallback(closeFailure);
            return;
        }
        // Reached only when no exit animation was started, so the screen closes at once.
        exitFinished = true;
        super.onClose();
    }

    @Override
    public void extractCarriedItem(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        // No carried item is drawn over the help view.
        if (helpView) return;
        if (cookingHold.previewsCursor()) {
            final var item = cookingHold.cursor(menu.getCarried());
            if (!item.isEmpty()) {
                // Shifted by 8 on each axis to centre the 16-pixel item on the pointer.
                graphics.item(item, mouseX - 8, mouseY - 8);
                graphics.itemDecorations(font, item, mouseX - 8, mouseY - 8, null);
            }
        } else {
            super.extractCarriedItem(graphics, mouseX, mouseY);
        }
    }

    private static NativePlayerInventoryAction.Kind playerMode(final NativeCookingAction.Mode mode) {
        return switch (mode) {
            case PRIMARY -> NativePlayerInventoryAction.Kind.PRIMARY;
            case SECONDARY -> NativePlayerInventoryAction.Kind.SECONDARY;
            // The cooking tertiary mode maps to a bulk player action.
            case TERTIARY -> NativePlayerInventoryAction.Kind.BULK;
        };
    }

    private boolean cookingSearchEditor(final NativeUiScene.Node node) {
        return presentation instanceof NativeCookingPresentation cooking
            && cooking.searchAvailable()
            && node.type().equals("edit_box")
            && NativeContainerGeometry.cookingSearchEditor(node);
    }

    private boolean clearSearch() {
        if (!searchQuery("")) return false;
        if (search != null) {
            // The flag stops the EditBox responder from echoing this programmatic value back into
            // the query.
            synchronizingSearch = true;
            try {
                search.setValue("");
            } finally {
                synchronizingSearch = false;
            }
        }
        return true;
    }

    private String searchQuery() {
        if (presentation instanceof NativeContainerPresentation container && container.textField() != null) {
            return container.textField().value();
        }
        return presentation instanceof NativePlayerPresentation player
            ? player.query()
            : ((NativeCookingPresentation) presentation).query();
    }

    private boolean searchQuery(final String value) {
        if (presentation instanceof NativeContainerPresentation container && container.textField() != null) {
            container.textField().edit(value);
            return true;
        }
        if (presentation instanceof NativePlayerPresentation) {
            BedrockNativePlayerInventory.query(owner, menu, value);
            return true;
        }
        return BedrockNativeCooking.query(owner, menu, value);
    }

    private void reconcileSearch() {
        if (!authoredController()
            && (!(presentation instanceof NativeContainerPresentation container) || container.textField() == null)) {
            return;
        }
        searchBox = null;
        for (final var draw : draws) {
            if (!draw.box().node().type().equals("edit_box")) continue;
            // At most one edit_box draw may exist, because a single EditBox widget mirrors the
            // search editor.
            if (searchBox != null) throw new IllegalArgumentException("Multiple native player search editors");
            searchBox = draw.box();
            // The widget is created once and reused. Later passes only move, resize and restyle
            // it.
            if (search == null) {
                search = new EditBox(font, 0, 0, 1, 1, Component.empty());
                search.setBordered(false);
                search.setResponder(value -> {
                    if (!synchronizingSearch) searchQuery(value);
                });
            }
            if (!children().contains(search)) addWidget(search);
            final var bounds = draw.box().bounds();
            // The argument order is width, height, x, y. Sizes are clamped to at least 1 pixel, so
            // a collapsed box still gives a valid widget.
            search.setRectangle(Math.max(1, Math.round(bounds.width())), Math.max(1, Math.round(bounds.height())), Math.round(bounds.x()), Math.round(bounds.y()));
            final int maximum = Math.round(draw.box().node().number("max_length", 0.0F));
            // max_length must round to 1 through 8192. A missing attribute reads as 0 and is
            // rejected.
            if (maximum <= 0 || maximum > 8192) throw new IllegalArgumentException("Invalid native search editor length");
            search.setMaxLength(maximum);
            // Hidden when clipping leaves no visible area, even though the box is still laid out.
            search.visible = draw.box().visibleBounds().width() > 0 && draw.box().visibleBounds().height() > 0;
            search.active = draw.enabled();
            search.setEditable(draw.enabled());
            search.setAlpha(draw.alpha());
            if (!search.getValue().equals(searchQuery())) {
                synchronizingSearch = true;
                try {
                    search.setValue(searchQuery());
                } finally {
                    synchronizingSearch = false;
                }
            }
        }
        // If the editor disappears from the scene, the kept widget is hidden rather than removed.
        if (search != null && searchBox == null) search.visible = false;
        if (searchInput && (!search.visible || !search.active)) releaseSearch();
        synchronizeSearchInput();
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        // Typed characters are swallowed while closing, so nothing reaches the menu during the
        // exit animation.
        if (closing()) return true;
        if (!current()) return false;
        // Text goes to the search box only while it already holds input or the pointer is over it.
        if (!searchInput && !searchHovered()) return super.charTyped(event);
        focusSearch();
        return search.charTyped(event);
    }

    private boolean playerEvents(
        final NativePlayerPresentation player,
        final NativeContainerInput.Result result
    ) {
        final PlayerInventoryUi.State state = player.state();
        var options = new InventoryOptions(
            state.leftTab(),
            state.rightTab(),
            state.filtering(),
            state.inventoryLayout(),
            state.craftingLayout()
        );
        final var initial = options;
        var handled = false;
        for (final var event : result.events()) {
            // Only button phases 0 and 1 are handled. Other phases are skipped.
            if (event.button() != null && event.button().phase() != 0 && event.button().phase() != 1) continue;
            if (event.change() != null) {
                final var change = event.change();
                final String group = event.node().string("toggle_name", "");
                // The change must belong to the toggle group named by the node, so a mismatched
                // authored toggle fails loudly.
                if (change.group() != NativeUiInput.symbol(group)) throw new IllegalArgumentException("Mismatched player preference group");
                // Preference edits apply only while the player presentation is idle. The event
                // still counts as handled otherwise.
                if (player.idle()) switch (group) {
                    case "navigation_tab" -> options = new InventoryOptions(
                        change.index(),
                        options.rightTab(),
                        options.filtering(),
                        options.inventoryLayout(),
                        options.craftingLayout()
                    );
                    case "toggle.enableFiltering" -> options = new InventoryOptions(
                        options.leftTab(),
                        options.rightTab(),
                        change.checked(),
                        options.inventoryLayout(),
                        options.craftingLayout()
                    );
                    case "layout_toggle" -> {
                        // The layout toggle is ignored while an item is carried. It switches the
                        // crafting layout at a workbench and the inventory layout elsewhere.
                        if (menu.getCarried().isEmpty()) options = new InventoryOptions(
                            options.leftTab(),
                            options.rightTab(),
                            options.filtering(),
                            state.workbench() ? options.inventoryLayout() : change.index(),
                            state.workbench() ? change.index() : options.craftingLayout()
                        );
                    }
                    default -> throw new IllegalArgumentException("Unknown native player preference");
                }
                handled = true;
            } else if (event.button() != null
                && event.button().transition()
                && event.button().target() == NativeUiInput.symbol("button.hide_bundle_tooltip")) {
                handled = tooltipSources.hide() || handled;
            } else if (event.button() != null
                && event.button().pressed()
                && event.button().previous() != 1
                && event.button().target() == NativeUiInput.symbol("button.tapped_bundle_item_icon")
                && event.collection().equals("bundle_items")) {
                if (tooltipSources.mode() == 1) fallback(new IllegalArgumentException("Retained bundle detail input is not supported"));
                handled = true;
            } else if (event.button() != null
                && event.button().transition()
                && playerUnsupportedHostAction(event.button().target())) {
                if (!menu.getCarried().isEmpty()) fallback(new IllegalArgumentException("Native inventory host action is not supported"));
                handled = true;
            } else if (event.button() != null && event.button().target() == NativeUiInput.symbol("button.container_slot_hovered")) {
                if (event.button().pressed()) player.select(event.collection(), event.collectionIndex());
                else player.deselect(event.collection(), event.collectionIndex());
            } else if (event.button() != null && event.button().transition() && event.button().target() == NativeUiInput.symbol("button.search_bar_clear")) {
                BedrockNativePlayerInventory.query(owner, menu, "");
                handled = true;
            } else if (event.button() != null
                && event.button().pressed()
                && search != null
                && event.node().type().equals("edit_box")
                && event.button().target() == NativeUiInput.symbol("button.search_bar_selected")) {
                if (event.button().handleSelect()) {
                    focusSearch();
                    handled = true;
                } else if (event.button().handleDeselect()) {
                    setFocused(null);
                }
            }
        }
        // Preferences are sent once per batch, and only if some toggle changed the snapshot.
        if (!options.equals(initial)) BedrockNativePlayerInventory.preferences(owner, menu, options);
        return handled;
    }

    private void updateGeometry() {
        // Geometry is rebuilt only when the draws no longer fit it. The previous geometry is
        // passed on to the new one.
        if (geometry != null && geometry.reusableFor(draws)) return;
        geometry = new NativeContainerGeometry(
            draws,
            sceneSlots.size(),
            recipeActions,
            presentation instanceof NativeCookingPresentation && !helping(),
            presentation instanceof NativePlayerPresentation || helping(),
            help() != null,
            crafter() ? Set.copyOf(CRAFTER_SLOT_BUTTONS)
                : stonecutter()
                ? Set.of("button.stone_select", "button.container_slot_hovered")
                : loom()
                    ? Set.of("button.pattern_select", "button.container_slot_hovered")
                    : enchanting()
                        ? Set.of("button.menu_ok")
                        : beacon() ? Set.of("button.menu_ok") : Set.of(),
            geometry
        );
        requireCoverage();
    }

    private void requireCoverage() {
        // Player and help views skip coverage checks.
        if (presentation instanceof NativePlayerPresentation || helping()) return;
        if (presentation instanceof NativeCookingPresentation cooking
            && geometry.hasLayoutPreferences()
            && cooking.forcedRecipeBookLayout()) {
            throw new IllegalArgumentException("Forced native recipe-book layout controls are unsupported");
        }
        if (geometry.hasPreferences() && !BedrockFurnacePreferences.available(owner.getConnection())) throw new IllegalStateException("Native cooking preferences are unavailable");
        if (actionScope.subset()) {
            // A subset scope only needs the slots it names to be covered.
            geometry.requireAuthoredCoverage(actionScope.slots(), sceneSlots.size());
            requireSubsetMappings();
        } else {
            // Every scene slot must be covered, except one slot that the crafter does not map.
            geometry.requireComplete(sceneSlots.size() - (crafter() ? 1 : 0));
        }
    }

    private void requireSubsetCursor() {
        // A subset scope cannot act on a carried item, so a non-empty cursor is rejected.
        if (actionScope.subset() && !helping() && !menu.getCarried().isEmpty()) {
            throw new IllegalArgumentException("Native count-one scope cannot own a carried item");
        }
    }

}
