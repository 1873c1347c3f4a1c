/*
 * Fills one row list per creative tab from a CreativeCatalog a slice at a time, and refreshes a
 * tab's RecipeCollection when that tab is marked dirty. The constructor gives every view one empty
 * placeholder row per member. tick calls populate, which overwrites rows in POPULATION_ORDER
 * through a shared cursor (phase, groupIndex, memberIndex, rowIndex), then refreshes the current
 * tab if its dirty bit is set. settle repeats tick until ready, and tabs can be refreshed while
 * their rows are still placeholders.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.ToIntBiFunction;

import net.draberia.viabedrock.api.resourcepack.ui.RecipeCollection;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CreativeItemCategory;

public final class CreativeInventoryModel {
    /**
     * Search comes first; the phase counter indexes this list.
     */
    private static final List<View> POPULATION_ORDER = List.of(
        View.SEARCH, View.CONSTRUCTION, View.NATURE, View.EQUIPMENT, View.ITEMS
    );

    private final Map<View, Collection> collections = new EnumMap<>(View.class);
    /**
     * Total rows across all five views. Search entries also appear in grouped views, so they count
     * twice.
     */
    private final long totalEntries;
    /**
     * Values 0 to 4 mean that view is being filled, 5 means all rows are filled but completion is
     * not yet reported, and 6 means ready.
     */
    private int phase;
    private int groupIndex;
    private int memberIndex;
    private int rowIndex;
    /**
     * One bit per left tab, bit 0 for tab 1 through bit 5 for tab 6; every tab starts dirty.
     */
    private int dirty = 0b111_111;

    public CreativeInventoryModel(final CreativeCatalog catalog, final ToIntBiFunction<View, BedrockItem> evaluation, final BiPredicate<BedrockItem, BedrockItem> identity) {
        Objects.requireNonNull(catalog);
        Objects.requireNonNull(evaluation);
        Objects.requireNonNull(identity);
        long total = 0;
        for (final View view : POPULATION_ORDER) {
            final List<List<CreativeCatalog.Entry>> groups = new ArrayList<>();
            if (view == View.SEARCH) {
                groups.add(catalog.searchEntries());
            } else {
                for (int i = 0; i < catalog.groups().size(); i++) {
                    // Non-search views take every catalog group whose category matches, in catalog
                    // order.
                    if (catalog.groups().get(i).category() == view.category.getValue()) groups.add(catalog.groupEntries(i));
                }
            }
            // Binds the view into the evaluation, so each view's source scores items for that
            // view.
            final CreativeCatalog.CollectionSource source = catalog.collectionSource(item -> evaluation.applyAsInt(view, item), identity);
            final Collection collection = new Collection(groups, source);
            this.collections.put(view, collection);
            total += collection.entries.size();
        }
        this.totalEntries = total;
    }

    boolean tick(final int leftTab, final boolean grouping, final boolean filtering) {
        // Tab 0 wraps to bit 31, which is never set, so tick returns false; tabs above 6 likewise
        // find no set bit.
        final int bit = 1 << ((leftTab - 1) & 31);
        // Completion marks every tab dirty, so each refreshes when next visited.
        if (this.populate()) this.invalidateAll();
        if ((this.dirty & bit) <= 0) return false;
        final View view = View.fromLeftTab(leftTab);
        if (view != null) {
            this.refresh(view, grouping, filtering, false);
            this.dirty &= ~bit;
        } else if (leftTab == 6) {
            this.dirty &= ~bit;
        }
        return true;
    }

    /**
     * Ticks until population finishes.
     */
    public boolean settle(final int leftTab, final boolean grouping, final boolean filtering) {
        boolean refreshed = this.tick(leftTab, grouping, filtering);
        while (!this.settled()) refreshed |= this.tick(leftTab, grouping, filtering);
        return refreshed;
    }

    // Fills about an eighth of all rows per call; the extra phase after the last view reports completion once
    private boolean populate() {
        if (this.phase == POPULATION_ORDER.size()) {
            ++this.phase;
            return true;
        }
        // Under 8 rows the per-call budget is raised to 1 so population still runs.
        if (this.ready()) return false;
        int remaining = Math.max(1, (int) (this.totalEntries >>> 3));
        while (this.phase < POPULATION_ORDER.size() && remaining > 0) {
            final Collection collection = this.collections.get(POPULATION_ORDER.get(this.phase));
            if (this.phase == 0) {
                // The search view has a single group, so its row index also serves as the member
                // index.
                final List<CreativeCatalog.Entry> entries = collection.groups.getFirst();
                final int count = Math.min(remaining, entries.size() - this.rowIndex);
                for (int i = 0; i < count; i++) {
                    collection.entries.set(this.rowIndex, collection.source.populate(entries.get(this.rowIndex)));
                    this.rowIndex++;
                }
                remaining -= count;
            } else {
                while (remaining > 0 && this.groupIndex < collection.groups.size()) {
                    final List<CreativeCatalog.Entry> entries = collection.groups.get(this.groupIndex);
                    while (remaining > 0 && this.memberIndex < entries.size()) {
                        collection.entries.set(this.rowIndex++, collection.source.populate(entries.get(this.memberIndex++)));
                        --remaining;
                    }
                    // The budget ran out in the middle of a group; the next call resumes at this
                    // cursor.
                    if (this.memberIndex < entries.size()) break;
                    this.memberIndex = 0;
                    ++this.groupIndex;
                    // Stops once every row is written, leaving any trailing empty groups
                    // unvisited.
                    if (this.rowIndex == collection.entries.size()) break;
                }
            }
            // Resets the cursor and moves to the next view; the outer loop spends any remaining
            // budget there in the same call.
            if (this.rowIndex == collection.entries.size()) {
                this.rowIndex = 0;
                this.groupIndex = 0;
                ++this.phase;
            }
        }
        return false;
    }

    public boolean ready() {
        return this.phase > POPULATION_ORDER.size();
    }

    public boolean settled() {
        return this.ready();
    }

    public void refresh(final View view, final boolean grouping, final boolean filtering, final boolean resetExpansion) {
        final Collection collection = this.collections.get(view);
        // Refreshes from the current rows, placeholders included, and leaves the dirty bit set;
        // only tick clears it.
        collection.view.refresh(collection.entries, grouping, filtering, resetExpansion);
    }

    public void invalidate(final View view) {
        this.dirty |= 1 << (view.leftTab - 1);
    }

    public void invalidateAll() {
        // Same mask as the initial dirty value: tabs 1 to 6.
        this.dirty |= 0b11_111_1;
    }

    public List<CreativeCatalog.CollectionEntry> entries(final View view) {
        // Returns an unmodifiable snapshot of the rows as they are now.
        return List.copyOf(this.collections.get(view).entries);
    }

    public RecipeCollection<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> collection(final View view) {
        return this.collections.get(view).view;
    }

    private static final class Collection {
        private final List<List<CreativeCatalog.Entry>> groups;
        private final CreativeCatalog.CollectionSource source;
        private final List<CreativeCatalog.CollectionEntry> entries;
        private final RecipeCollection<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> view;

        private Collection(final List<List<CreativeCatalog.Entry>> groups, final CreativeCatalog.CollectionSource source) {
            this.groups = List.copyOf(groups);
            this.source = source;
            // Filled with placeholders because populate writes rows with set by index and never
            // appends.
            this.entries = new ArrayList<>();
            for (final List<CreativeCatalog.Entry> group : groups) {
                for (int i = 0; i < group.size(); i++) this.entries.add(new CreativeCatalog.CollectionEntry(BedrockItem.empty(), null));
            }
            this.view = new RecipeCollection<>(source);
        }
    }

    public enum View {
        CONSTRUCTION(1, CreativeItemCategory.Construction), EQUIPMENT(2, CreativeItemCategory.Equipment),
        ITEMS(3, CreativeItemCategory.Items), NATURE(4, CreativeItemCategory.Nature),
        /**
         * Search has no category; the constructor reads category only for the other views.
         */
        SEARCH(5, null);

        private final int leftTab;
        private final CreativeItemCategory category;

        View(final int leftTab, final CreativeItemCategory category) {
            this.leftTab = leftTab;
            this.category = category;
        }

        public int leftTab() {
            return this.leftTab;
        }

        private static View fromLeftTab(final int leftTab) {
            for (final View view : values()) {
                if (view.leftTab == leftTab) return view;
            }
            return null;
        }
    }
}
