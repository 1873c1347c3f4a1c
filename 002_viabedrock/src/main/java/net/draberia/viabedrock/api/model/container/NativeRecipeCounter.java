/*
 * Works out how many times a crafting recipe can be made from the items in a set of containers,
 * and uses that count to rate, pick or total recipe candidates. Inventory.of merges container
 * slots whose items share a descriptor hash into stacks that remember their locations.
 * countUncached then spreads the stack amounts over a recipe's ingredients round by round and
 * records per-round ingredient counts. availability, select and quantity run that count for each
 * candidate, skipping those that need a crafting table when none is present and those whose
 * ingredients are all empty. An Inventory caches ingredient matches and whole results, so reusing
 * one Inventory across recipes avoids repeated matching.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.util.NativeSort;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;

public final class NativeRecipeCounter {

    private NativeRecipeCounter() {
    }

    /**
     * Builds a fresh Inventory on every call, so its caches end with the call. Throws
     * IllegalArgumentException when every ingredient is empty or the recipe has none.
     */
    public static Result count(final Recipe recipe, final List<Source> sources, final ToIntFunction<BedrockItem> descriptorHash) {
        return count(recipe, recipe.ingredientCount(), sources, descriptorHash);
    }

    private static Result count(final Recipe recipe, final int size, final List<Source> sources, final ToIntFunction<BedrockItem> descriptorHash) {
        return count(recipe, size, Inventory.of(sources, descriptorHash));
    }

    /**
     * Results are cached in the inventory under the recipe's identity, and a null identity
     * bypasses the cache. Recipes returning equal identities share the first result computed, so
     * identity must tell apart recipes that count differently.
     */
    private static Result count(final Recipe recipe, final int size, final Inventory inventory) {
        final Object identity = recipe.identity();
        if (identity == null) return countUncached(recipe, size, inventory);
        Result result = inventory.results.get(identity);
        if (result == null) {
            result = countUncached(recipe, size, inventory);
            inventory.results.put(identity, result);
        }
        return result;
    }

    private static Result countUncached(final Recipe recipe, final int size, final Inventory inventory) {
        // Each merged stack gets one group, in stack order. A stack matching no ingredient keeps
        // amount zero, so the rounds skip it.
        final List<Group> groups = new ArrayList<>(inventory.stacks.size());
        for (int slot = 0; slot < inventory.stacks.size(); slot++) {
            final Stack stack = inventory.stacks.get(slot);
            final Group group = new Group();
            for (int ingredient = 0; ingredient < size; ingredient++) if (inventory.matches(recipe, ingredient, slot)) group.ingredients.add(ingredient);
            if (!group.ingredients.isEmpty()) {
                group.amount = stack.amount;
                group.sources.addAll(stack.locations);
            }
            groups.add(group);
        }
        // Groups that fit fewer ingredients come first, so narrow items claim their ingredients
        // before flexible ones can. Ties put the larger amount first.
        final List<Group> ordered = NativeSort.sorted(groups, Comparator.comparingInt((Group group) -> group.ingredients.size())
                .thenComparing((first, second) -> Integer.compare(second.amount, first.amount)));

        int count = 0;
        final List<List<IngredientCount>> rounds = new ArrayList<>();
        // Repeatedly distribute the remaining stack amounts over the ingredients until one ingredient runs out
        while (true) {
            final int[] amounts = new int[size];
            final Group[] sources = new Group[size];
            final List<List<Location>> locations = new ArrayList<>(size);
            for (int ingredient = 0; ingredient < size; ingredient++) locations.add(new ArrayList<>());
            for (final Group group : ordered) {
                if (group.amount <= 0) continue;
                // Only ingredients still at zero this round are offered. Each ingredient therefore
                // takes its amount from the first group in order that gives it a nonzero share,
                // and a zero share leaves it open for a later group.
                final List<Integer> indices = group.ingredients.stream().filter(ingredient -> amounts[ingredient] == 0).toList();
                if (indices.isEmpty()) continue;
                // The amount is split evenly, and the remainder goes one each to the earliest
                // indices. Example: a group of 5 over ingredients 0 and 1 gives 3 and 2, so the
                // minimum is 2 and count becomes 2. The group loses 2 once per ingredient, leaving
                // 1. The next round gives 1 and 0, so counting stops at 2.
                int quotient = group.amount / indices.size();
                int remainder = group.amount % indices.size();
                for (final int ingredient : indices) {
                    final int contribution = quotient + (remainder > 0 ? 1 : 0);
                    if (remainder > 0) remainder--;
                    sources[ingredient] = group;
                    amounts[ingredient] += contribution;
                    // Locations are recorded only for nonzero shares, so a later caller never sees
                    // a location that supplied nothing.
                    if (contribution != 0) locations.get(ingredient).addAll(group.sources);
                }
            }
            int minimum = Integer.MAX_VALUE;
            boolean active = false;
            final List<IngredientCount> round = new ArrayList<>(size);
            for (int ingredient = 0; ingredient < size; ingredient++) {
                round.add(new IngredientCount(amounts[ingredient], locations.get(ingredient)));
                // Empty ingredients are still listed with whatever they received, but they never
                // limit the minimum.
                if (recipe.emptyIngredient(ingredient)) continue;
                active = true;
                minimum = Math.min(minimum, amounts[ingredient]);
            }
            if (!active) throw new IllegalArgumentException("Native recipe counting requires a nonempty ingredient");
            // The round is stored before the exit check, so rounds always has at least one entry.
            // The last entry always has a nonempty ingredient at or below zero, and callers rely
            // on getFirst.
            rounds.add(round);
            if (minimum <= 0) break;
            count += minimum;
            // Each nonempty ingredient's source group is reduced by the minimum. sources is set
            // here because a positive minimum means every nonempty ingredient received a group's
            // share.
            for (int ingredient = 0; ingredient < size; ingredient++) if (!recipe.emptyIngredient(ingredient)) sources[ingredient].amount -= minimum;
        }
        return new Result(count, rounds);
    }

    public static int availability(
            final boolean allowed, final boolean atCraftingTable, final boolean creative,
            final List<Candidate> candidates, final Supplier<List<Source>> sources,
            final ToIntFunction<BedrockItem> descriptorHash,
            final BooleanSupplier hasSelectedResult
    ) {
        // The supplier builds a new Inventory on each get, so cached matches and results are not
        // carried from one candidate to the next.
        return availability(allowed, atCraftingTable, creative, candidates, () -> Inventory.of(sources.get(), descriptorHash), hasSelectedResult);
    }

    public static int availability(
            final boolean allowed, final boolean atCraftingTable, final boolean creative,
            final List<Candidate> candidates, final Supplier<Inventory> sources,
            final BooleanSupplier hasSelectedResult
    ) {
        // Returns 3 when not allowed. The first candidate with a positive count returns 0 if
        // creative, else 1. Otherwise it returns 2 when some first round had a nonempty ingredient
        // with a positive amount, or when hasSelectedResult is true, and 3 if neither holds.
        if (!allowed) return 3;
        boolean available = false;
        // Candidates are tried in ascending priority, and the first with a positive count decides
        // the answer.
        for (final Candidate candidate : NativeSort.sorted(candidates, Comparator.comparingInt(Candidate::priority))) {
            if (candidate.requiresCraftingTable && !atCraftingTable) continue;
            final int size = candidate.recipe.ingredientCount();
            if (!hasIngredient(candidate.recipe, size)) continue;
            final Result result = count(candidate.recipe, size, sources.get());
            if (result.count > 0) return creative ? 0 : 1;
            final List<IngredientCount> first = result.rounds.getFirst();
            for (int ingredient = 0; ingredient < first.size(); ingredient++) {
                if (candidate.recipe.emptyIngredient(ingredient) || first.get(ingredient).amount <= 0) continue;
                available = true;
                break;
            }
        }
        // hasSelectedResult is evaluated only when no candidate had any positive nonempty
        // ingredient.
        return !available && !hasSelectedResult.getAsBoolean() ? 3 : 2;
    }

    /**
     * Candidates are scanned in their given order. The choice is the one whose first round has the
     * largest smallest nonempty amount, and ties keep the earlier index. If that best is not
     * positive, the choice falls back to the candidate with the most nonempty ingredients at a
     * positive amount. Returns -1 when no candidate qualifies.
     */
    public static int select(
            final List<Candidate> candidates, final boolean atCraftingTable,
            final List<Source> sources, final ToIntFunction<BedrockItem> descriptorHash
    ) {
        int bestCount = -1;
        int bestWidth = -1;
        int countIndex = -1;
        int widthIndex = -1;
        for (int index = 0; index < candidates.size(); index++) {
            final Candidate candidate = candidates.get(index);
            if (candidate.requiresCraftingTable && !atCraftingTable) continue;
            final int size = candidate.recipe.ingredientCount();
            // Skipping all-empty recipes keeps count from throwing and keeps minimum finite.
            if (!hasIngredient(candidate.recipe, size)) continue;
            final Result result = count(candidate.recipe, size, sources, descriptorHash);
            final List<IngredientCount> first = result.rounds.getFirst();
            int minimum = Integer.MAX_VALUE;
            int width = 0;
            for (int ingredient = 0; ingredient < first.size(); ingredient++) {
                if (candidate.recipe.emptyIngredient(ingredient)) continue;
                minimum = Math.min(minimum, first.get(ingredient).amount);
                if (first.get(ingredient).amount > 0) width++;
            }
            if (minimum > bestCount) {
                bestCount = minimum;
                countIndex = index;
            }
            if (width > bestWidth) {
                bestWidth = width;
                widthIndex = index;
            }
        }
        return bestCount > 0 ? countIndex : widthIndex;
    }

    /**
     * Size zero also yields false, which is what lets callers avoid the exception in
     * countUncached.
     */
    private static boolean hasIngredient(final Recipe recipe, final int size) {
        for (int ingredient = 0; ingredient < size; ingredient++) if (!recipe.emptyIngredient(ingredient)) return true;
        return false;
    }

    public static Quantity quantity(final List<Production> candidates, final List<Source> sources, final ToIntFunction<BedrockItem> descriptorHash) {
        return quantity(candidates, Inventory.of(sources, descriptorHash));
    }

    public static Quantity quantity(final List<Production> candidates, final Inventory inventory) {
        // Totals per descriptor hash, and consumed tracks how much of each earlier candidates and
        // rounds have already claimed.
        final Map<Integer, Integer> available = inventory.available();
        final Map<Integer, Integer> consumed = new HashMap<>();
        int craftable = 0;
        int crafts = 0;
        for (final Production production : NativeSort.sorted(candidates, Comparator.comparingInt((final Production candidate) -> candidate.candidate.priority))) {
            final Candidate candidate = production.candidate;
            final int size = candidate.recipe.ingredientCount();
            if (!hasIngredient(candidate.recipe, size)) continue;
            // Every round is walked, but the final round always has a nonempty ingredient at or
            // below zero, so it is skipped by the check below.
            for (final List<IngredientCount> round : count(candidate.recipe, size, inventory).rounds) {
                int amount = Integer.MAX_VALUE;
                final Map<Integer, Integer> hashCount = new HashMap<>();
                final Map<Integer, Integer> hashAmount = new HashMap<>();
                for (int ingredient = 0; ingredient < round.size(); ingredient++) {
                    if (candidate.recipe.emptyIngredient(ingredient)) continue;
                    final IngredientCount count = round.get(ingredient);
                    amount = Math.min(amount, count.amount);
                    if (count.amount <= 0 || count.sources.isEmpty()) {
                        amount = 0;
                        break;
                    }
                    // The first source location's hash stands for the item feeding this
                    // ingredient. Every location in a round comes from a stack, so the lookup is
                    // never null.
                    final int hash = Objects.requireNonNull(inventory.hashes().get(count.sources.getFirst()));
                    hashCount.merge(hash, 1, Integer::sum);
                    hashAmount.merge(hash, candidate.recipe.ingredientAmount(ingredient), Integer::sum);
                }
                // hashCount counts the nonempty ingredients per hash, while hashAmount sums their
                // ingredientAmount values for the consumption update.
                if (amount <= 0 || hashCount.isEmpty()) continue;
                for (final Map.Entry<Integer, Integer> count : hashCount.entrySet()) {
                    final int used = consumed.getOrDefault(count.getKey(), 0);
                    // Example: two ingredients both fed by hash h, round amounts 3 and 2, and 5 of
                    // h available. amount starts at 2, largest is 5 / 2 = 2, so 2 crafts are added
                    // and consumed h grows by 2 * 2 = 4.
                    final int largest = Math.max(0, available.getOrDefault(count.getKey(), 0) - used) / count.getValue();
                    amount = Math.min(amount, largest);
                }
                if (amount == 0) continue;
                craftable += amount * production.outputAmount;
                crafts += amount;
                for (final Map.Entry<Integer, Integer> item : hashAmount.entrySet()) consumed.merge(item.getKey(), amount * item.getValue(), Integer::sum);
            }
        }
        return new Quantity(craftable, crafts);
    }

    /**
     * Both the compact constructor and the accessor map items through BedrockItem::copy. Code in
     * this class reads the items field directly, which is the list built at construction.
     */
    public record Source(ContainerEnumName collection, List<BedrockItem> items) {

        public Source {
            Objects.requireNonNull(collection);
            items = items.stream().map(BedrockItem::copy).toList();
        }

        @Override
        public List<BedrockItem> items() {
            return items.stream().map(BedrockItem::copy).toList();
        }
    }
    /**
     * Holds the merged stacks for one snapshot of sources. Its match cache, result cache and
     * available totals fill lazily in plain HashMaps as recipes are counted.
     */
    public static final class Inventory {

        private final List<Source> sources;
        private final List<Stack> stacks;
        private final Map<Location, Integer> hashes;
        private final Map<Object, boolean[]> matches = new HashMap<>();
        private final Map<Object, Result> results = new HashMap<>();
        private Map<Integer, Integer> available;

        private Inventory(final List<Source> sources, final List<Stack> stacks, final Map<Location, Integer> hashes) {
            this.sources = sources;
            this.stacks = stacks;
            this.hashes = hashes;
        }

        public static Inventory of(final List<Source> supplied, final ToIntFunction<BedrockItem> descriptor) {
            final List<Source> sources = List.copyOf(supplied);
            final Map<Integer, Stack> stacksByHash = new HashMap<>();
            final List<Stack> stacks = new ArrayList<>();
            final Map<Location, Integer> hashes = new HashMap<>();
            for (final Source source : sources) {
                for (int slot = 0; slot < source.items.size(); slot++) {
                    final BedrockItem item = source.items.get(slot);
                    final Location location = new Location(source.collection, slot);
                    // Zero-amount slots get neither a stack nor a hash entry, so they never appear
                    // in locations.
                    if (item.amount() == 0) continue;
                    final int hash = descriptor.applyAsInt(item);
                    hashes.put(location, hash);
                    Stack stack = stacksByHash.get(hash);
                    if (stack == null) {
                        // The first item seen for a hash represents the whole stack when
                        // ingredients are matched. Later items with the same hash only add amount
                        // and locations.
                        stack = new Stack(item);
                        stacksByHash.put(hash, stack);
                        stacks.add(stack);
                    }
                    stack.amount += item.amount();
                    stack.locations.add(location);
                }
            }
            return new Inventory(sources, List.copyOf(stacks), hashes);
        }

        public List<Source> sources() {
            return sources;
        }

        /**
         * The cache is keyed only by ingredient key, not by recipe. Any recipes sharing a key must
         * therefore accept exactly the same items, and a null key disables caching.
         */
        private boolean matches(final Recipe recipe, final int ingredient, final int slot) {
            final Object key = recipe.ingredientKey(ingredient);
            if (key == null) return recipe.matchesIngredient(ingredient, stacks.get(slot).item);
            // Per stack: even index marks the result as computed, odd index holds the result
            boolean[] state = matches.get(key);
            if (state == null) {
                state = new boolean[stacks.size() * 2];
                matches.put(key, state);
            }
            if (!state[slot * 2]) {
                state[slot * 2] = true;
                state[slot * 2 + 1] = recipe.matchesIngredient(ingredient, stacks.get(slot).item);
            }
            return state[slot * 2 + 1];
        }

        private Map<Location, Integer> hashes() {
            return hashes;
        }

        /**
         * Computed once per inventory. It counts only items that RecipeIngredientMatcher.eligible
         * accepts, summed per descriptor hash.
         */
        private Map<Integer, Integer> available() {
            if (available == null) {
                final Map<Integer, Integer> values = new HashMap<>();
                for (final Source source : sources) {
                    for (int slot = 0; slot < source.items.size(); slot++) {
                        final BedrockItem item = source.items.get(slot);
                        if (item.amount() == 0 || !RecipeIngredientMatcher.eligible(item)) continue;
                        values.merge(hashes.get(new Location(source.collection, slot)), item.amount(), Integer::sum);
                    }
                }
                available = values;
            }
            return available;
        }
    }
    /**
     * One entry per distinct descriptor hash, holding the total amount and every slot that
     * contributed to it.
     */
    private static final class Stack {

        private final BedrockItem item;
        private final List<Location> locations = new ArrayList<>();
        private int amount;

        private Stack(final BedrockItem item) {
            this.item = item;
        }
    }
    /**
     * A working copy of one stack for a single count. amount is decremented across rounds, and
     * ingredients lists the indices the stack's item matches.
     */
    private static final class Group {

        private final List<Integer> ingredients = new ArrayList<>();
        private final List<Location> sources = new ArrayList<>();
        private int amount;
    }

    public interface Recipe {

        int ingredientCount();

        boolean emptyIngredient(int index);

        boolean matchesIngredient(int ingredient, BedrockItem item);

        /**
         * Used only by quantity to size per-hash consumption. Counting itself treats each
         * ingredient as needing one unit per round.
         */
        default int ingredientAmount(final int ingredient) {
            return 1;
        }

        /**
         * A non-null value enables result caching in an Inventory under that value.
         */
        default Object identity() {
            return null;
        }

        /**
         * A non-null value enables match caching shared by every recipe returning an equal key.
         */
        default Object ingredientKey(final int ingredient) {
            return null;
        }
    }

    public record Candidate(int priority, boolean requiresCraftingTable, Recipe recipe) {
        public Candidate {
            Objects.requireNonNull(recipe);
        }
    }

    public record Production(Candidate candidate, int outputAmount) {
        public Production {
            Objects.requireNonNull(candidate);
            // Outputs outside 1 to 255 are rejected.
            if (outputAmount <= 0 || outputAmount > 255) throw new IllegalArgumentException("Invalid native recipe output count");
        }
    }

    public record Quantity(int outputCount, int craftCount) {}

    public record Location(ContainerEnumName collection, int slot) {}

    public record IngredientCount(int amount, List<Location> sources) {
        public IngredientCount {
            // List.copyOf makes the stored list unmodifiable and rejects null locations.
            sources = List.copyOf(sources);
        }
    }

    public record Result(int count, List<List<IngredientCount>> rounds) {
        public Result {
            // Each round is copied with List.copyOf, and the outer list comes from toList, so
            // neither level can be modified.
            rounds = rounds.stream().map(List::copyOf).toList();
        }
    }
}
