/*
 * Decides whether a player recipe read still belongs to the inventory opening it was made for, and
 * which container it charges. forContainer ties a context to one open container and its
 * generation, and forPlayerOpening ties it to a presentation of a screen tracker; both supply a
 * liveness test and an anchor supplier. Most accessors call requireCurrent before reading. prepare
 * and release bracket a phase in which Preparation caches the recipe tags and the source lists, so
 * that repeated reads compute each one once.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.NativeRecipeCounter;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;

/**
 * Names the player crafting grid that a recipe read will charge against.
 */
public final class PlayerRecipeContext {

    private final UserConnection user;
    /**
     * Captured at creation; isCurrent compares it by identity, so replacing the user's tracker
     * retires this context.
     */
    private final InventoryTracker inventory;
    private final boolean workbench;
    /**
     * Factory-specific liveness test, checked after the tracker identity.
     */
    private final BooleanSupplier current;
    private final Supplier<Container> anchor;
    /**
     * The container given to forContainer, null for player openings; it selects craftingSources
     * over playerCraftingSources.
     */
    private final Container acknowledged;
    /**
     * Null outside a prepared phase.
     */
    private Preparation preparation;

    private PlayerRecipeContext(
            final UserConnection user, final boolean workbench, final BooleanSupplier current,
            final Supplier<Container> anchor, final Container acknowledged
    ) {
        this.user = Objects.requireNonNull(user);
        // A user without an InventoryTracker fails here with a NullPointerException.
        this.inventory = Objects.requireNonNull(user.get(InventoryTracker.class));
        this.workbench = workbench;
        this.current = current;
        this.anchor = anchor;
        this.acknowledged = acknowledged;
    }

    /**
     * Binds to an open container. The open container generation is captured by value so a later container cannot inherit this
     * context.
     */
    public static PlayerRecipeContext forContainer(final UserConnection user, final Container owner) {
        final InventoryTracker inventory = Objects.requireNonNull(user.get(InventoryTracker.class));
        // Taken once, so a later reopening with a new generation makes the test fail even if the
        // same owner instance is open again.
        final long generation = inventory.currentContainerGeneration();
        // workbench is true only for a crafting table owner; player openings are always false.
        return new PlayerRecipeContext(user, owner instanceof CraftingTableContainer,
                () -> owner != null && generation != 0L
                        && inventory.getCurrentContainer() == owner
                        && inventory.currentContainerGeneration() == generation,
                () -> owner,
                owner);
    }

    /**
     * Binds to a player screen tracker presentation. The crafting anchor is the acknowledged inventory container of that opening,
     * or the player's inventory container when none is acknowledged.
     */
    public static PlayerRecipeContext forPlayerOpening(final UserConnection user, final PlayerInventoryScreenTracker screens,
                                                       final long opening) {
        Objects.requireNonNull(screens);
        final InventoryTracker inventory = Objects.requireNonNull(user.get(InventoryTracker.class));
        return new PlayerRecipeContext(user, false,
                () -> user.get(PlayerInventoryScreenTracker.class) == screens && screens.ownsPresentation(opening),
                () -> {
                    final Container acknowledged = screens.acknowledgedContainer(opening);
                    return acknowledged instanceof InventoryContainer inventoryContainer ? inventoryContainer : inventory.getInventoryContainer();
                }, null);
    }

    public void requireCurrent() {
        if (!this.isCurrent()) {
            throw new IllegalStateException("Player recipe model belongs to a retired inventory opening");
        }
    }

    public boolean isCurrent() {
        return this.user.get(InventoryTracker.class) == this.inventory && this.current.getAsBoolean();
    }

    public boolean workbench() {
        return this.workbench;
    }

    public Container craftingAnchor() {
        this.requireCurrent();
        return this.anchor.get();
    }

    public List<String> recipeTags(final CraftingDataTracker recipes) {
        // Container-bound contexts skip the currency check here; player-opening contexts always
        // run it.
        if (this.acknowledged == null) this.requireCurrent();
        if (this.preparation != null) {
            // Computed on the first call of a phase from the anchor at that time; later anchor
            // changes are not seen until release.
            if (this.preparation.tags == null) this.preparation.tags = recipes.recipeContexts(this.anchor.get());
            return this.preparation.tags;
        }
        return recipes.recipeContexts(this.anchor.get());
    }

    public List<NativeRecipeCounter.Source> sources(final boolean includeCursor) {
        this.requireCurrent();
        if (this.preparation != null) {
            // Slot 0 caches the list without the cursor and slot 1 the list with it, so both
            // variants can be held at once.
            final int index = includeCursor ? 1 : 0;
            if (this.preparation.sources[index] == null) this.preparation.sources[index] = this.captureSources(includeCursor);
            return this.preparation.sources[index];
        }
        return this.captureSources(includeCursor);
    }

    private List<NativeRecipeCounter.Source> captureSources(final boolean includeCursor) {
        return this.acknowledged != null
                ? this.inventory.craftingSources(this.acknowledged, includeCursor)
                : this.inventory.playerCraftingSources(includeCursor);
    }

    public void prepare() {
        this.requireCurrent();
        // A second prepare replaces the caches and discards anything already computed.
        this.preparation = new Preparation();
    }

    /**
     * Runs no currency check, so a retired context can still be released.
     */
    public void release() {
        this.preparation = null;
    }

    public Preparation preparation() {
        return this.preparation;
    }

    /**
     * Caches captured during one prepared phase; discarded on release.
     */
    public static final class Preparation {

        private final List<NativeRecipeCounter.Source>[] sources = new List[2];
        /**
         * Keyed by identity, so equal but distinct item objects get separate entries.
         */
        private final Map<BedrockItem, List<CraftingDataStorage>> candidates = new IdentityHashMap<>();
        /**
         * Four slots that this class only allocates and exposes.
         */
        private final NativeRecipeCounter.Inventory[] inventories = new NativeRecipeCounter.Inventory[4];
        private List<String> tags;

        private Preparation() {
        }

        public Map<BedrockItem, List<CraftingDataStorage>> candidates() {
            return this.candidates;
        }

        public NativeRecipeCounter.Inventory[] inventories() {
            return this.inventories;
        }

    }

}
