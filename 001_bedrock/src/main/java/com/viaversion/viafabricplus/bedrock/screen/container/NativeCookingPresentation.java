/*
 * Keeps the client-side state of one server-driven cooking menu and turns it into frames for the
 * native UI. It holds the latest server message, copied recipe previews, progress, local search
 * text, selection, quantity and capability flags, and passes every outgoing action and its result
 * through NativeCookingActions. A message update is accepted only for the same menu, sequence and
 * family with a higher updateSequence, and a progress update only with a higher data revision
 * inside that update. Each visible change bumps revision, which is added to the help overlay's
 * revision so the caller knows when to resolve again. resolve rebuilds the recipe book with the
 * local query and selection, gets a scene from the UI program and reports the resulting action
 * scope back to the actions.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingBundleResult;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.model.NativeCookingQuery;
import net.draberia.viabedrock.api.model.NativeCookingQueryResult;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.model.NativeCookingSourceResult;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

final class NativeCookingPresentation implements NativeInventoryPresentation {
    private final NativeCookingActions actions;
    /**
     * The lambda reads this.program when a topic is requested, so help follows whatever program
     * the latest replace installed rather than the first one.
     */
    private final NativeInventoryHelp help = new NativeInventoryHelp(topic -> this.program.help(topic));
    private NativeCookingMessage message;
    private CookingUi program;
    private CookingUi.MenuView view;
    private Map<Integer, ItemStack> recipes;
    private CookingUi.Progress progress;
    private CookingUi.Selection selection;
    /**
     * -1 means no progress packet has been applied to the current message yet; replace resets it
     * so the first progress update after a new message, even with revision 0, is taken.
     */
    private long dataRevision = -1L;
    private long revision;
    private String query;
    /**
     * True while locally typed search text has not been handed to the actions, or was handed over
     * and then refused or rejected; while set, replace keeps the local text instead of the
     * server's.
     */
    private boolean queryDirty;
    private boolean searchAvailable;
    private boolean holdsAvailable;
    private boolean sourcesAvailable;
    private boolean bundlesAvailable;
    /**
     * Set by the caller while a hold gesture is in progress; it blocks bundle, source, query and
     * recipe actions but not hold itself.
     */
    private boolean holdInput;
    private CookingUi.QuantitySelection quantity = CookingUi.QuantitySelection.inactive();
    private ContainerUi.SelectedItem selectedItem;

    NativeCookingPresentation(NativeCookingMessage message, Map<Integer, ItemStack> recipes) {
        this(message, recipes, System::nanoTime);
    }

    /**
     * replace runs before actions is assigned, so on the first call actions is still null and the
     * query is taken straight from the server's book.
     */
    NativeCookingPresentation(NativeCookingMessage message, Map<Integer, ItemStack> recipes, LongSupplier clock) {
        replace(message, recipes);
        this.actions = new NativeCookingActions(message, clock);
    }

    /**
     * Rejects a message for another menu, another sequence, another family, or one whose
     * updateSequence is not higher; for example updateSequence 5 arriving after 5 returns false
     * and changes nothing.
     */
    boolean update(NativeCookingMessage message, Map<Integer, ItemStack> recipes) {
        if (message.menuId() != this.message.menuId()
            || message.sequence() != this.message.sequence()
            || message.updateSequence() <= this.message.updateSequence()
            || message.view().family() != view.family()) return false;
        replace(message, recipes);
        actions.update(message);
        return true;
    }

    private void replace(NativeCookingMessage message, Map<Integer, ItemStack> recipes) {
        // The decoded previews must cover exactly the message's recipe ids and contain no empty
        // stack, or the whole message is refused by throwing.
        if (!recipes.keySet().equals(message.recipeItems().keySet()) || recipes.values().stream().anyMatch(ItemStack::isEmpty)) throw new IllegalArgumentException("Cooking previews differ from the authoritative catalog");
        final JsonUiProgram context = BedrockUiContext.program(message.context());
        if (context == null) throw new IllegalArgumentException("Cooking belongs to another UI program");
        final CookingUi.MenuView view = message.view();
        // The existing program is reused with only the new title when the context is the same
        // object and the family matches; otherwise a fresh program is built from the message.
        final CookingUi program = this.message != null && this.message.context() == message.context() && this.view.family() == view.family()
            ? this.program.withTitle(view.title())
            : message.ui(context);
        final Map<Integer, ItemStack> copies = new HashMap<>();
        recipes.forEach((id, item) -> copies.put(id, item.copy()));
        // The local selection is overwritten only when the server's own selection changes, so a
        // source picked locally survives updates that repeat the same server selection.
        if (this.view == null || !this.view.book().selection().equals(view.book().selection())) selection = view.book().selection();
        // Server search text replaces the local text only when no edit is unflushed and no query
        // is awaiting its result; the first call always takes it because query is still null.
        if (query == null || !queryDirty && (actions == null || !actions.queryPending())) query = view.book().searchText();
        this.message = message;
        this.program = program;
        this.view = view;
        // Each preview is copied first and the map is stored as an unmodifiable copy, so the
        // caller's stacks and map cannot change what later frames show.
        this.recipes = Map.copyOf(copies);
        progress = view.progress();
        dataRevision = -1L;
        ++revision;
    }

    /**
     * Progress must belong to the exact current message, including the same updateSequence, and
     * carry a strictly higher data revision than the last one applied.
     */
    boolean update(NativeCookingProgress update) {
        if (update.menuId() != message.menuId()
            || update.sequence() != message.sequence()
            || update.updateSequence() != message.updateSequence()
            || update.dataRevision() <= dataRevision) return false;
        progress = update.progress();
        dataRevision = update.dataRevision();
        ++revision;
        return true;
    }

    NativeInventoryHelp help() {
        return help;
    }

    void openHelp() {
        if (!expired()) help.open(31);
    }

    NativeCookingMessage message() {
        return message;
    }

    CookingUi.MenuView view() {
        return view;
    }

    CookingUi.Selection selectedSource() {
        return selection;
    }

    void selectedSource(CookingUi.Selection source) {
        // Only a real change bumps revision, so reselecting the same source does not force a new
        // frame.
        if (!selection.equals(source)) {
            selection = source;
            ++revision;
        }
    }

    void selectedItem(ContainerUi.SelectedItem selected) {
        if (!Objects.equals(selectedItem, selected)) {
            selectedItem = selected;
            ++revision;
        }
    }

    boolean resetRecipe(Consumer<NativeCookingAction> sender) {
        return actions.reset(sender);
    }

    /**
     * Idle means no hold gesture, no unflushed search text and nothing outstanding in the actions.
     */
    boolean idle() {
        return !holdInput && !queryDirty && actions.idle();
    }

    boolean searchAvailable() {
        return searchAvailable;
    }

    boolean bundlesAvailable() {
        return bundlesAvailable;
    }

    boolean bundlePending() {
        return actions.bundlePending();
    }

    void bundleCapability(boolean available) {
        // Losing bundle support while a bundle action waits for its result retires the whole
        // presentation instead of leaving that action unanswered; the source, hold and search
        // capabilities below follow the same rule.
        if (bundlesAvailable && !available && actions.bundlePending()) retire();
        bundlesAvailable = available;
    }

    /**
     * A bundle action is passed on only when bundles are supported, no hold is in progress and no
     * search text is waiting to be flushed.
     */
    boolean bundle(String collection, int index, NativeBundleAction.Kind kind, int tooltipMode, int selectedCell, Consumer<NativeCookingBundleAction> sender) {
        return bundlesAvailable
            && !holdInput && !queryDirty && actions.bundle(collection, index, kind, tooltipMode, selectedCell, sender);
    }

    boolean result(NativeCookingBundleResult result, Consumer<NativeBundleResult.Sound> sounds) {
        if (!actions.result(result)) return false;
        if (result.sound() != NativeBundleResult.Sound.NONE) sounds.accept(result.sound());
        return true;
    }

    boolean holdsAvailable() {
        return holdsAvailable;
    }

    boolean sourcesAvailable() {
        return sourcesAvailable;
    }

    void sourceCapability(boolean available) {
        if (sourcesAvailable && !available && (actions.sourcePending() || actions.sourceDrawing())) retire();
        sourcesAvailable = available;
    }

    boolean source(int sourceSlot, int destinationSlot, int quantity,
                   NativeCookingSourceAction.Kind kind, Consumer<NativeCookingSourceAction> sender) {
        return sourcesAvailable && !holdInput && !queryDirty
            && actions.source(sourceSlot, destinationSlot, quantity, kind, sender);
    }

    boolean sourcePending() {
        return actions.sourcePending();
    }

    boolean sourceDrawing() {
        return actions.sourceDrawing();
    }

    boolean sourceAdmitted() {
        return actions.sourceAdmitted();
    }

    void finishSourceDrawing() {
        actions.finishSourceDrawing();
    }

    boolean result(NativeCookingSourceResult result) {
        return actions.result(result);
    }

    void holdInput(boolean active) {
        holdInput = active;
    }

    void holdCapability(boolean available) {
        if (holdsAvailable && !available && (actions.holding() || actions.holdPending())) retire();
        holdsAvailable = available;
    }

    boolean holding() {
        return actions.holding();
    }

    boolean holdPending() {
        return actions.holdPending();
    }

    boolean holdRejected() {
        return actions.holdRejected();
    }

    boolean hold(int slot, NativeCookingHoldAction.Phase phase, int quantity,
                 Consumer<NativeCookingHoldAction> sender) {
        return holdsAvailable && !queryDirty && actions.hold(slot, phase, quantity, sender);
    }

    boolean result(NativeCookingHoldResult result) {
        return actions.result(result);
    }

    void quantity(CookingUi.QuantitySelection quantity) {
        if (!this.quantity.equals(quantity)) {
            this.quantity = quantity;
            ++revision;
        }
    }

    void searchCapability(boolean available) {
        if (searchAvailable == available) return;
        if (!available && (queryDirty || actions.queryPending())) retire();
        searchAvailable = available;
        ++revision;
    }

    String query() {
        return query;
    }

    void restoreQuery(String text) {
        // Text kept by the controller is put back, and marked dirty only when it differs from the
        // server's search text; for example "ore" against a server text of "" becomes dirty, so
        // the next flush sends it.
        if (query.equals(text)) return;
        query = text;
        queryDirty = !text.equals(view.book().searchText());
        ++revision;
    }

    boolean query(String text) {
        // Edits are refused when search is unsupported, a hold is in progress, the actions have
        // expired, or the text is longer than 8192 characters.
        if (!searchAvailable || holdInput || expired() || text.length() > 8 * 1024) return false;
        query = text;
        queryDirty = true;
        ++revision;
        return true;
    }

    boolean flushQuery(Consumer<NativeCookingQuery> sender) {
        // Dirty is cleared before handing the text to the actions and set back if they refuse it,
        // so a refused send is tried again on the next flush.
        if (!searchAvailable || holdInput || !queryDirty) return false;
        queryDirty = false;
        if (actions.query(query, sender)) return true;
        queryDirty = true;
        return false;
    }

    boolean result(NativeCookingQueryResult result) {
        if (!actions.result(result)) return false;
        // A rejected query becomes dirty again so it is sent once more; an accepted one clears the
        // selection to an empty collection with index -1.
        if (!result.accepted()) queryDirty = true;
        else {
            selection = new CookingUi.Selection("", -1);
            ++revision;
        }
        return true;
    }

    boolean forcedRecipeBookLayout() {
        return view.book().forcedRecipeBookLayout();
    }

    boolean action(int recipe, NativeCookingAction.Mode mode, int controllerMode, int phase, Consumer<NativeCookingAction> sender) {
        // While search text is unflushed, only phase 2 of a recipe action may go through.
        return !holdInput
            && (!queryDirty || phase == 2)
            && actions.send(recipe, mode, controllerMode, phase, sender);
    }

    boolean result(NativeCookingActionResult result) {
        return actions.result(result);
    }

    boolean expired() {
        return actions.expired();
    }

    void retire() {
        actions.retire();
    }

    boolean cancel(Consumer<NativeCookingAction> sender) {
        return actions.cancel(sender);
    }

    boolean cancel(Consumer<NativeCookingAction> sender, Consumer<NativeCookingHoldAction> heldSender) {
        return actions.cancel(sender, heldSender);
    }

    boolean cancel(Consumer<NativeCookingAction> sender,
                   Consumer<NativeCookingHoldAction> heldSender,
                   Consumer<NativeCookingSourceAction> sourceSender) {
        return actions.cancel(sender, heldSender, sourceSender);
    }

    @Override
    public long revision() {
        return revision + help.revision();
    }

    @Override
    public Frame resolve(int menuId,
                         String title,
                         List<ContainerUi.Slot> slots,
                         Map<String, JsonElement> cursor,
                         Boolean showTags,
                         BundleTooltipUi.View tooltip) {
        if (menuId != message.menuId()) throw new IllegalArgumentException("Cooking view belongs to another menu");
        // With help open, the frame shows only the help scene and carries no items or actions.
        if (help.active()) return new Frame(help.resolve(), 3, Map.of(), Map.of());
        final CookingUi.Book source = view.book();
        final List<CookingUi.Recipe> catalog = source.catalog().stream().map(recipe -> {
            // Each recipe starts from its preview item's presentation values, and the recipe's own
            // presentation entries then overwrite any matching keys.
            final Map<String, JsonElement> values = new HashMap<>(NativeInventoryItemPresentation.values(recipes.get(recipe.id()), false, showTags));
            values.putAll(recipe.presentation());
            return new CookingUi.Recipe(recipe.id(), recipe.uniqueId(), recipe.priority(), recipe.unlocked(), recipe.outputName(), recipe.evaluation(), values);
        }).toList();
        // The book keeps the server's layout, counts and catalog order but uses the local query
        // and selection.
        final CookingUi.Book book = new CookingUi.Book(source.layout(), source.forcedRecipeBookLayout(), source.tab(), source.filtering(),
            source.foodCount(), source.itemCount(), source.blockCount(), source.tabLabel(), query, selection, catalog, source.visibleRecipes());
        final JsonObject scene = program.resolve(new CookingUi.MenuView(menuId, view.family(), view.title(), slots, cursor, progress, book),
            tooltip, quantity, selectedItem);
        // The action scope is derived from the scene that was actually built and handed to the
        // actions, so later sends can be checked against what was shown.
        final CookingUi.RecipeActionScope scope = CookingUi.actionScope(scene, book);
        actions.presented(message, scope);
        return new Frame(scene, 3, recipes, scope.actions());
    }
}
