/*
 * Holds the player crafting view's query, filter setting, selected output and creative-style
 * catalog, and answers per-output availability for that catalog through CraftingDataTracker,
 * scoped by the owner context. The catalog is built with availability as its callback, so the
 * catalog calls back into this model. Availability is memoized per view only between prepare and
 * release, and each method that changes the query, filter, selection or catalog clears those memos
 * first. Nearly every method fails with IllegalStateException once the owner context is no longer
 * current.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.draberia.viabedrock.api.io.NbtUtf8;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;

/**
 * Player-screen Crafting View state: search policies, query, selected Output, category grouping, and catalog projection.
 */
public final class PlayerRecipeModel {

    private final CraftingDataTracker recipes;
    private final PlayerRecipeContext owner;
    /**
     * Read once from the Instabuild ability at construction and never refreshed.
     */
    private final boolean categoryGrouping;
    private final boolean includeCursor;
    private CreativeInventoryModel collections;
    private CraftingDataTracker.PlayerRecipeSearch search;
    private boolean filtering;
    /**
     * Held as encoded bytes and cloned on the way in and out, so callers never share the array.
     */
    private byte[] query;
    private BedrockItem selectedOutput = BedrockItem.empty();
    /**
     * Null outside a prepared phase; keyed by item identity.
     */
    private Map<BedrockItem, Integer> searchStates;
    private Map<BedrockItem, Integer> categoryStates;

    public PlayerRecipeModel(
            final ItemRewriter items, final CraftingDataTracker recipes, final Container acknowledged,
            final boolean filtering, final boolean includeCursor, final byte[] query
    ) {
        // Binds the model to the acknowledged container through forContainer.
        this(items, recipes, PlayerRecipeContext.forContainer(items.user(), acknowledged), filtering, includeCursor, query);
    }

    public PlayerRecipeModel(
            final ItemRewriter items, final CraftingDataTracker recipes, final PlayerRecipeContext owner,
            final boolean filtering, final boolean includeCursor, final byte[] query
    ) {
        Objects.requireNonNull(items);
        this.recipes = Objects.requireNonNull(recipes);
        this.owner = Objects.requireNonNull(owner);
        this.requireCurrentOwner();
        // A null query fails here with a NullPointerException.
        this.query = query.clone();
        this.categoryGrouping = items.user().get(EntityTracker.class).getClientPlayer().abilities().getBooleanValue(AbilitiesIndex.Instabuild);
        this.includeCursor = includeCursor;
        // Must run before replaceCatalog, because the catalog's availability callback reads
        // search.
        this.reinstallPolicies(filtering);
        this.replaceCatalog(items);
    }

    public void replaceCatalog(final ItemRewriter items) {
        this.requireCurrentOwner();
        this.forgetStates();
        this.collections = items.creativeInventoryModel(this::availability);
    }

    public int availability(final CreativeInventoryModel.View view, final BedrockItem output) {
        this.requireCurrentOwner();
        // The SEARCH view uses searchStates, and every other view uses categoryStates.
        final Map<BedrockItem, Integer> states = view == CreativeInventoryModel.View.SEARCH ? this.searchStates : this.categoryStates;
        if (states != null) {
            final Integer state = states.get(output);
            if (state != null) return state;
        }
        // On a miss the search view asks the search policy and the other views ask the tracker;
        // the result is stored only in a prepared phase.
        final int state = view == CreativeInventoryModel.View.SEARCH
                ? this.search.availability(output, this.selectedOutput, this.owner, this.filtering, this.includeCursor)
                : this.recipes.playerRecipeCategoryAvailability(output, this.selectedOutput, this.owner, this.filtering, this.includeCursor);
        if (states != null) states.put(output, state);
        return state;
    }

    public void prepare() {
        this.requireCurrentOwner();
        this.owner.prepare();
        // Fresh maps on every prepare, so a second prepare drops earlier memos.
        this.searchStates = new IdentityHashMap<>();
        this.categoryStates = new IdentityHashMap<>();
    }

    public void release() {
        // Runs no currency check and also drops the owner's cached tags and sources.
        this.owner.release();
        this.searchStates = null;
        this.categoryStates = null;
    }

    private void forgetStates() {
        // Both maps are set and cleared together, so checking one is enough.
        if (this.searchStates != null) {
            this.searchStates.clear();
            this.categoryStates.clear();
        }
    }

    public void reinstallPolicies(final boolean filtering) {
        this.requireCurrentOwner();
        this.forgetStates();
        this.filtering = filtering;
        // The search policy is rebuilt from the current query.
        this.search = this.recipes.playerRecipeSearch(this.query);
    }

    public boolean settle(final int leftTab) {
        this.requireCurrentOwner();
        // Grouping applies only when enabled and the tab is not the search tab.
        return this.collections.settle(leftTab, this.categoryGrouping && leftTab != CreativeInventoryModel.View.SEARCH.leftTab(), this.filtering);
    }

    public void refresh(final CreativeInventoryModel.View view, final boolean resetExpansion) {
        this.requireCurrentOwner();
        this.collections.refresh(view, this.categoryGrouping && view != CreativeInventoryModel.View.SEARCH, this.filtering, resetExpansion);
    }

    public boolean updateQuery(final String query) {
        return this.updateQuery(NbtUtf8.encode(query));
    }

    public boolean updateQuery(final byte[] query) {
        Objects.requireNonNull(query);
        // An unchanged query returns false before the currency check, so a retired owner does not
        // throw here.
        if (Arrays.equals(this.query, query)) return false;
        this.requireCurrentOwner();
        this.forgetStates();
        // A new query clears the selection, so availability is not computed against an output from
        // the old results.
        this.selectedOutput = BedrockItem.empty();
        this.query = query.clone();
        this.search.updateQuery(this.query);
        // Only the search view is refreshed, and its expansion is kept.
        this.refresh(CreativeInventoryModel.View.SEARCH, false);
        return true;
    }

    public byte[] query() {
        return this.query.clone();
    }

    public void selectOutput(final BedrockItem output) {
        this.requireCurrentOwner();
        this.forgetStates();
        // Stored as a copy, and selectedOutput hands out copies too, so outside changes to the
        // item have no effect here.
        this.selectedOutput = Objects.requireNonNull(output).copy();
    }

    public int outputCount(final BedrockItem output) {
        this.requireCurrentOwner();
        // Not memoized; each call asks the tracker again.
        return this.recipes.playerRecipeOutputCount(output, this.owner, this.includeCursor);
    }

    public BedrockItem selectedOutput() {
        return this.selectedOutput.copy();
    }

    public CreativeInventoryModel collections() {
        return this.collections;
    }

    private void requireCurrentOwner() {
        this.owner.requireCurrent();
    }

}
