/*
 * Builds an index of creative-inventory entries that pairs each Bedrock item with a Java item, and
 * finds which entry a Java stack came from. The constructor filters the groups and writes each
 * entry's net id into its Java item's custom data. It then files the entries by group, category,
 * net id and Java id. creativeEntry reads that stored id back, or falls back to native stack data
 * or variant components. CollectionSource feeds the entries to a RecipeCollection and caches, per
 * entry, the first catalog entry its identity predicate matches.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.minecraft.item.data.PotionContents;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.NativeItemStackData;
import net.draberia.viabedrock.api.resourcepack.ui.RecipeCollection;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CreativeItemCategory;

public final class CreativeCatalog {
    /**
     * Custom-data key under which each Java item stores its entry's net id; creativeEntry reads it
     * back.
     */
    private static final String ENTRY_KEY = "viabedrock:creative_entry";
    private static final CreativeCatalog EMPTY = new CreativeCatalog(List.of(), List.of(), new ItemRegistry(new ItemEntry[0]));

    private final List<Group> groups;
    private final ItemRegistry registry;
    private final List<Entry> entries;
    private final List<Entry> searchEntries;
    private final List<List<Entry>> groupEntries;
    private final Map<CreativeItemCategory, List<Entry>> categoryEntries;
    /**
     * Keyed by net id; a later entry with a repeated id replaces the earlier one.
     */
    private final Int2ObjectMap<Entry> byEntryId = new Int2ObjectOpenHashMap<>();
    /**
     * Keeps one entry per Java item id: the first one seen, unless a later canonical entry
     * replaces it, so the last canonical entry wins.
     */
    private final Int2ObjectMap<Entry> byJavaItemId = new Int2ObjectOpenHashMap<>();
    /**
     * Keyed by Entry reference rather than equals. Values may be null when nothing matched, which
     * is why lookups use containsKey.
     */
    private final Map<Entry, Entry> firstMatches = new IdentityHashMap<>();
    /**
     * The predicate the cached matches were computed with; it is compared by reference.
     */
    private BiPredicate<BedrockItem, BedrockItem> firstMatchIdentity;

    public CreativeCatalog(final List<Group> groups, final List<Entry> entries, final ItemRegistry registry) {
        this.registry = Objects.requireNonNull(registry);
        final List<Group> acceptedGroups = new ArrayList<>(groups.size());
        final Map<Integer, Set<String>> groupNames = new HashMap<>();
        for (final Group candidate : groups) {
            // Rejects groups whose category is outside 1 to 5, and named groups whose name already
            // appeared in the same category, keeping the first. Unnamed groups skip the name
            // check, so any number of them pass.
            if (candidate.category() < 1 || candidate.category() > 5 || !candidate.name().isEmpty() && !groupNames.computeIfAbsent(candidate.category(), ignored -> new HashSet<>()).add(candidate.name())) continue;
            // Unnamed groups get empty icons instead of copies of the given ones.
            acceptedGroups.add(new Group(candidate.category(), candidate.name(), candidate.name().isEmpty() ? BedrockItem.empty() : candidate.bedrockIcon().copy(), candidate.name().isEmpty() ? StructuredItem.empty() : candidate.icon().copy()));
        }
        this.groups = List.copyOf(acceptedGroups);
        final List<List<Entry>> mutableGroupEntries = new ArrayList<>(this.groups.size());
        for (int i = 0; i < this.groups.size(); i++) mutableGroupEntries.add(new ArrayList<>());
        final List<Entry> acceptedEntries = new ArrayList<>(entries.size());
        for (final Entry entry : entries) {
            // The id is written into copy() results, not into the caller's item and tag.
            final Item item = entry.javaItem().copy();
            final CompoundTag custom = item.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
            final CompoundTag data = custom != null ? custom.copy() : new CompoundTag();
            data.putInt(ENTRY_KEY, entry.netId());
            item.dataContainer().set(StructuredDataKey.CUSTOM_DATA, data);
            final int groupIndex = entry.groupIndex();
            // The group index refers to the accepted groups list. An entry joins its group only if
            // the index is in range and the registry's assignCreativeCategory returns true for its
            // identifier and that group's category. Otherwise the entry is kept ungrouped with
            // index -1.
            final boolean contentMatch = groupIndex >= 0 && groupIndex < this.groups.size() && registry.assignCreativeCategory(entry.bedrockItem().identifier(), this.groups.get(groupIndex).category());
            final Entry accepted = new Entry(entry.netId(), contentMatch ? groupIndex : -1, entry.bedrockItem().copy(), item, entry.bedrockOnly(), entry.canonical());
            acceptedEntries.add(accepted);
            if (contentMatch) mutableGroupEntries.get(groupIndex).add(accepted);
            this.byEntryId.put(entry.netId(), accepted);
            final Entry java = this.byJavaItemId.get(item.identifier());
            if (java == null || accepted.canonical()) this.byJavaItemId.put(item.identifier(), accepted);
        }
        this.entries = List.copyOf(acceptedEntries);
        this.groupEntries = mutableGroupEntries.stream().map(List::copyOf).toList();
        final Map<CreativeItemCategory, List<Entry>> categories = new EnumMap<>(CreativeItemCategory.class);
        for (int i = 0; i < this.groups.size(); i++) {
            // Groups that share a category are joined in group order; for example, two
            // Construction groups of 3 and 2 entries give one list of 5.
            categories.computeIfAbsent(CreativeItemCategory.getByValue(this.groups.get(i).category()), ignored -> new ArrayList<>()).addAll(this.groupEntries.get(i));
        }
        categories.replaceAll((category, values) -> List.copyOf(values));
        this.categoryEntries = Map.copyOf(categories);
        // Runs after every entry was assigned, so it sees the categories the loop set in the
        // registry. Entries whose category is outside 1 to 4 are left out of search.
        this.searchEntries = this.entries.stream().filter(entry -> {
            final int category = registry.creativeCategory(entry.bedrockItem().identifier());
            return category >= 1 && category <= 4;
        }).toList();
    }

    public static CreativeCatalog empty() {
        return EMPTY;
    }

    public List<Group> groups() {
        return this.groups;
    }

    public List<Entry> entries() {
        return this.entries;
    }

    public List<Entry> searchEntries() {
        return this.searchEntries;
    }

    public List<Entry> groupEntries(final int groupIndex) {
        return this.groupEntries.get(groupIndex);
    }

    public List<Entry> categoryEntries(final CreativeItemCategory category) {
        return this.categoryEntries.getOrDefault(category, List.of());
    }

    public CollectionSource collectionSource(final ToIntFunction<BedrockItem> evaluation, final BiPredicate<BedrockItem, BedrockItem> identity) {
        return new CollectionSource(evaluation, identity);
    }

    public boolean containsJavaItem(final int identifier) {
        return this.byJavaItemId.containsKey(identifier);
    }

    /**
     * Resolves a Java stack in three tiers: the stored net id, else native stack data under
     * viabedrock:item_stack, else matching variant components. Returns null when the deciding tier
     * finds no single candidate.
     */
    public Entry creativeEntry(final Item javaItem) {
        final CompoundTag data = javaItem.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
        // A missing tag, a non-int tag and a stored id of 0 all count as no stored id, so an entry
        // whose net id is 0 can't be found this way.
        final int tracked = data != null && data.get(ENTRY_KEY) instanceof final IntTag id ? id.asInt() : 0;
        if (tracked != 0) {
            final Entry entry = this.byEntryId.get(tracked);
            // A stored id whose entry has a different Java item id yields null instead of falling
            // through to the other tiers.
            return entry != null && entry.javaItem().identifier() == javaItem.identifier() ? entry : null;
        }
        final NativeItemStackData nativeStack = data == null ? null : NativeItemStackData.fromTag(data.getCompoundTag("viabedrock:item_stack"));
        // When native data is present, the first entry with the same Java id and equal native data
        // wins. If none matches, the method returns null without trying variants.
        if (nativeStack != null) {
            for (final Entry entry : this.entries) {
                final BedrockItem bedrockItem = entry.bedrockItem();
                if (entry.javaItem().identifier() == javaItem.identifier() && nativeStack.equals(NativeItemStackData.fromItem(bedrockItem))) return entry;
            }
            return null;
        }
        Entry result = null;
        boolean ambiguous = false;
        for (final Entry entry : this.entries) {
            if (entry.javaItem().identifier() != javaItem.identifier() || !sameVariants(javaItem, entry.javaItem())) continue;
            // A canonical entry beats non-canonical ones and clears any ambiguity. Two entries
            // with the same canonical flag but different native data make the result ambiguous.
            // Example: non-canonical A and B differ, so the result is ambiguous; a later canonical
            // C then becomes the result.
            if (result == null || entry.canonical() && !result.canonical()) {
                result = entry;
                ambiguous = false;
            } else if (entry.canonical() == result.canonical() && !NativeItemStackData.fromItem(entry.bedrockItem()).equals(NativeItemStackData.fromItem(result.bedrockItem()))) {
                ambiguous = true;
            }
        }
        return ambiguous ? null : result;
    }

    /**
     * Compares only potion contents, block state and instrument; all other components are ignored.
     */
    private static boolean sameVariants(final Item left, final Item right) {
        return samePotion(left.dataContainer().get(StructuredDataKey.POTION_CONTENTS1_21_2), right.dataContainer().get(StructuredDataKey.POTION_CONTENTS1_21_2))
            && Objects.equals(left.dataContainer().get(StructuredDataKey.BLOCK_STATE), right.dataContainer().get(StructuredDataKey.BLOCK_STATE))
            && Objects.equals(left.dataContainer().get(StructuredDataKey.INSTRUMENT26_1), right.dataContainer().get(StructuredDataKey.INSTRUMENT26_1));
    }

    private static boolean samePotion(final PotionContents left, final PotionContents right) {
        // Two nulls match through left == right; custom effects are compared element by element.
        return left == right || left != null && right != null && Objects.equals(left.potion(), right.potion())
            && Objects.equals(left.customColor(), right.customColor()) && Objects.equals(left.customName(), right.customName())
            && Arrays.equals(left.customEffects(), right.customEffects());
    }

    public record Group(int category, String name, BedrockItem bedrockIcon, Item icon) {
    }

    public record Entry(int netId, int groupIndex, BedrockItem bedrockItem, Item javaItem, boolean bedrockOnly, boolean canonical) {
    }

    /**
     * catalogEntry is the first catalog entry the identity predicate matched, or null.
     */
    public record CollectionEntry(BedrockItem item, Entry catalogEntry) {
    }

    /**
     * An inner class, so it reads this catalog's entries, groups, registry and shared first-match
     * cache. A source with a different predicate clears that cache.
     */
    public final class CollectionSource implements RecipeCollection.Source<CollectionEntry, Group> {
        private final ToIntFunction<BedrockItem> evaluation;
        private final BiPredicate<BedrockItem, BedrockItem> identity;

        private CollectionSource(final ToIntFunction<BedrockItem> evaluation, final BiPredicate<BedrockItem, BedrockItem> identity) {
            this.evaluation = Objects.requireNonNull(evaluation);
            this.identity = Objects.requireNonNull(identity);
        }

        public CollectionEntry populate(final BedrockItem item) {
            final BedrockItem copied = Objects.requireNonNull(item).copy();
            return new CollectionEntry(copied, this.firstMatch(copied));
        }

        public CollectionEntry populate(final Entry entry) {
            final BedrockItem copied = entry.bedrockItem().copy();
            // Cached first matches are only valid for the identity they were computed with
            if (CreativeCatalog.this.firstMatchIdentity != this.identity) {
                CreativeCatalog.this.firstMatches.clear();
                CreativeCatalog.this.firstMatchIdentity = this.identity;
            }
            // Using containsKey lets a cached null match be reused instead of scanning again.
            if (CreativeCatalog.this.firstMatches.containsKey(entry)) return new CollectionEntry(copied, CreativeCatalog.this.firstMatches.get(entry));
            final Entry match = this.firstMatch(copied);
            CreativeCatalog.this.firstMatches.put(entry, match);
            return new CollectionEntry(copied, match);
        }

        private Entry firstMatch(final BedrockItem item) {
            // Scans in catalog order; the predicate receives the candidate first and the item
            // second.
            for (final Entry candidate : CreativeCatalog.this.entries) {
                if (this.identity.test(candidate.bedrockItem(), item)) return candidate;
            }
            return null;
        }
        @Override
        public int evaluate(final CollectionEntry item) {
            return this.evaluation.applyAsInt(item.item());
        }
        @Override
        public boolean valid(final CollectionEntry item) {
            // Placeholder rows with empty items are invalid, as are items that have no registry
            // definition.
            return !item.item().isEmpty() && CreativeCatalog.this.registry.definition(item.item()) != null;
        }
        @Override
        public Group group(final CollectionEntry item) {
            final Entry entry = item.catalogEntry();
            final int group = entry != null ? entry.groupIndex() : -1;
            // An entry gets a header only when its group has at least two entries and the group's
            // icon has a registry definition. For example, a group with a single entry shows that
            // entry ungrouped.
            if (group < 0 || CreativeCatalog.this.groupEntries.get(group).size() < 2) return null;
            final Group header = CreativeCatalog.this.groups.get(group);
            return CreativeCatalog.this.registry.definition(header.bedrockIcon()) != null ? header : null;
        }
        @Override
        public boolean sameHeader(final Group left, final Group right) {
            // Headers are equal when the icon amounts match and the identity predicate accepts the
            // icons.
            return left.bedrockIcon().amount() == right.bedrockIcon().amount() && this.identity.test(left.bedrockIcon(), right.bedrockIcon());
        }
    }
}
