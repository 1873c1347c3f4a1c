/*
 * Keeps the Bedrock recipe list and unlock state for one connection, and derives from them Java
 * recipe-book, stonecutter and smithing packets, grid matches, availability states and crafting
 * previews. Only updateCraftingDataList and updateUnlockedRecipes change recipe or unlock state,
 * and each bumps catalogRevision. The output-key index, the PlayerSources cache and RecipeCatalog
 * snapshots compare their stamp against that revision to know when they are stale. Ingredients are
 * resolved once per registered recipe into descriptor lists held by identity, and every matching
 * and counting path looks them up by ingredient index, so a recipe must be registered before it
 * can be matched. Display ids are handed out lazily per recipe instance. The recipe book keeps the
 * snapshot it was sent from, and ghost-recipe requests resolve only while that snapshot is
 * current.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.HolderSet;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.io.NbtUtf8;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.NativeRecipeCounter;
import net.draberia.viabedrock.api.model.container.NativeRecipeDescriptor;
import net.draberia.viabedrock.api.model.container.block.CrafterContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.resourcepack.ui.NativeRecipeSearch;
import net.draberia.viabedrock.api.util.Fnv1;
import net.draberia.viabedrock.api.util.NativeSort;
import net.draberia.viabedrock.api.util.NativeStringMap;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.NativeCraftingContext;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.NativeRecipeRegistry;
import net.draberia.viabedrock.protocol.model.PlayerRecipeContext;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.model.recipe.Recipe;
import net.draberia.viabedrock.protocol.model.recipe.RecipeMolangExpression;
import net.draberia.viabedrock.protocol.model.recipe.RecipeOutputKey;
import net.draberia.viabedrock.protocol.model.recipe.RecipeType;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.model.recipe.SmithingRecipe;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

/**
 * Stored per connection through StoredObject, so user() reaches the connection's ItemRewriter,
 * BlockStateRewriter, EntityTracker and GameRulesStorage. Many methods read these on each call
 * rather than keeping them.
 */
public final class CraftingDataTracker extends StoredObject {

    /**
     * Registered recipes in registration order, replaced by an immutable copy on each update. Grid
     * matching, toast lookup and packet building iterate this order, so earlier registrations win
     * ties.
     */
    private List<CraftingDataStorage> recipes = List.of();
    /**
     * Resolved descriptors per registered recipe, keyed by instance identity so equal but distinct
     * recipe objects never share an entry. Positions line up with the recipe's ingredient list,
     * which for smithing is template, base, addition.
     */
    private Map<CraftingDataStorage, List<NativeRecipeDescriptor>> recipeIngredients = new IdentityHashMap<>();
    /**
     * Display ids keyed by recipe instance. Entries survive an update only for recipes that stay
     * registered, so a retained recipe keeps its id across updates.
     */
    private final Map<CraftingDataStorage, Integer> displayIds = new IdentityHashMap<>();
    /**
     * Advanced by every recipe or unlock update; anything stamped with an older value is treated
     * as stale.
     */
    private long catalogRevision;
    /**
     * Catalog snapshot taken when the recipe book was last prepared. Once the revision moves on,
     * ghost lookups through it fail until the book is sent again.
     */
    private RecipeCatalog displayedCatalog;
    /**
     * Unique ids unlocked by the server; recipes flagged alwaysUnlocked do not need to appear
     * here.
     */
    private final Set<String> unlockedRecipeIds = new HashSet<>();
    /**
     * Display id to the display written into the last RECIPE_BOOK_ADD.
     */
    private Map<Integer, RecipeDisplay> displayedRecipes = Map.of();
    /**
     * Next display id to hand out. It starts at zero and is never reset, so ids dropped by an
     * update are not handed out again.
     */
    private int nextDisplayId;
    /**
     * Cached index of recipes by output key, rebuilt lazily by outputCandidates.
     */
    private OutputCatalog outputCatalog;
    /**
     * Cached inventories and descriptor lookups for player counting, rebuilt lazily by
     * playerInventory.
     */
    private PlayerSources playerSources;

    public CraftingDataTracker(final UserConnection user) {
        super(user);
    }

    public long catalogRevision() {
        return this.catalogRevision;
    }

    public List<CraftingDataStorage> getCraftingDataList() {
        return this.recipes;
    }

    /**
     * Builds a snapshot of the supported recipes with their display ids and their current unlock
     * state. Building it allocates display ids for recipes that lack one, and the snapshot is
     * stamped with the current revision so it goes stale at the next update.
     */
    public RecipeCatalog recipeCatalog(final Predicate<CraftingDataStorage> supported) {
        List<CatalogEntry> entries = new ArrayList<>();
        for (CraftingDataStorage data : this.recipes) {
            if (supported.test(data)) {
                entries.add(new CatalogEntry(this.displayIdFor(data), data, this.isRecipeUnlocked(data)));
            }
        }
        return new RecipeCatalog(this, this.catalogRevision, entries);
    }

    /**
     * Resolves a recipe only when the id was in the last recipe book sent and that snapshot still
     * resolves it: it must be current, contain the id and have marked the recipe unlocked.
     */
    public CraftingDataStorage getDisplayedRecipe(final int displayId) {
        RecipeDisplay display = this.displayedRecipes.get(displayId);
        return display != null && this.displayedCatalog != null ? this.displayedCatalog.recipe(displayId) : null;
    }

    public boolean isOutputUnlocked(final BedrockItem query, final List<String> contexts) {
        return this.isOutputUnlocked(query, () -> contexts);
    }

    /**
     * The contexts supplier is only consulted if the game rule check below reaches the candidate
     * list.
     */
    private boolean isOutputUnlocked(final BedrockItem query, final Supplier<List<String>> contexts) {
        return this.outputUnlocked(() -> this.outputCandidates(query, contexts.get()));
    }

    public boolean isPlayerOutputUnlocked(final BedrockItem query, final PlayerRecipeContext owner) {
        return this.outputUnlocked(() -> this.playerOutputCandidates(query, owner));
    }

    /**
     * When GameRulesStorage is missing, or recipesUnlock is not TRUE, every output counts as
     * unlocked and the candidate supplier is never called. Otherwise at least one candidate recipe
     * must be unlocked.
     */
    private boolean outputUnlocked(final Supplier<List<CraftingDataStorage>> candidates) {
        final GameRulesStorage rules = this.user().get(GameRulesStorage.class);
        return rules == null || !Boolean.TRUE.equals(rules.getGameRule("recipesUnlock")) || candidates.get().stream().anyMatch(this::isRecipeUnlocked);
    }

    /**
     * Inside a preparation, candidate lists are memoized per query stack in its candidates map.
     * Without a preparation they are recomputed from the owner's recipe tags on each call.
     */
    public List<CraftingDataStorage> playerOutputCandidates(final BedrockItem query, final PlayerRecipeContext owner) {
        PlayerRecipeContext.Preparation preparation = owner.preparation();
        if (preparation == null) {
            return this.outputCandidates(query, owner.recipeTags(this));
        }
        List<CraftingDataStorage> candidates = preparation.candidates().get(query);
        if (candidates == null) {
            candidates = this.outputCandidates(query, owner.recipeTags(this));
            preparation.candidates().put(query, candidates);
        }
        return candidates;
    }

    /**
     * Finds registered recipes whose first output has the query's output key and matches its stack
     * identity, restricted to the given recipe tags. A query without an output key yields an empty
     * list before the index is touched.
     */
    public List<CraftingDataStorage> outputCandidates(final BedrockItem query, final List<String> contexts) {
        final ItemRewriter items = this.user().get(ItemRewriter.class);
        RecipeOutputKey key = items.recipeOutputKey(query);
        if (key == null) {
            return List.of();
        }
        BlockStateRewriter blocks = this.user().get(BlockStateRewriter.class);
        // The index is rebuilt when the revision moved or either rewriter is a different instance
        // than the one it was built with. Otherwise it is reused across queries.
        if (this.outputCatalog == null || this.outputCatalog.revision != this.catalogRevision || this.outputCatalog.items != items || this.outputCatalog.blocks != blocks) {
            Map<RecipeOutputKey, NativeStringMap<OutputRecipe>> outputs = new HashMap<>();
            for (CraftingDataStorage data : this.recipes) {
                BedrockItem output = firstOutput(data.recipe());
                RecipeOutputKey registered = items.recipeOutputRegistrationKey(output);
                if (registered != null) {
                    // Recipes whose first output has no registration key are left out of the
                    // index, so they never become candidates.
                    outputs.computeIfAbsent(registered, ignored -> new NativeStringMap<>(Fnv1::fnv1a_64)).put(data.recipe().getUniqueId(), new OutputRecipe(data, output));
                }
            }
            Map<RecipeOutputKey, List<OutputRecipe>> ordered = new HashMap<>();
            for (var bucket : outputs.entrySet()) {
                ordered.put(bucket.getKey(), bucket.getValue().values());
            }
            this.outputCatalog = new OutputCatalog(this.catalogRevision, items, blocks, Map.copyOf(ordered));
        }
        OutputCatalog catalog = this.outputCatalog;
        List<CraftingDataStorage> result = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        // Context order drives result order. For contexts [a, b], every match tagged a comes
        // before any tagged b, and the identities set admits only the first recipe per unique id.
        for (String context : contexts) {
            for (OutputRecipe recipe : catalog.outputs.getOrDefault(key, List.of())) {
                if (context.equals(recipe.data.recipe().getRecipeTag())
                    && items.matchesStackIdentity(query, recipe.output)
                    && identities.add(recipe.data.recipe().getUniqueId())) {
                    result.add(recipe.data);
                }
            }
        }
        return List.copyOf(result);
    }

    public int playerRecipeAvailability(final BedrockItem output, final BedrockItem selectedOutput, final Container owner, final boolean filtering, final boolean includeCursor) {
        return this.playerRecipeAvailability(output, selectedOutput, PlayerRecipeContext.forContainer(this.user(), owner), filtering, includeCursor);
    }

    /**
     * An invalid output returns 3 before any candidate or inventory work. The inventory and the
     * selected-output test are passed as suppliers, so NativeRecipeCounter decides whether to
     * compute them.
     */
    public int playerRecipeAvailability(final BedrockItem output, final BedrockItem selectedOutput, final PlayerRecipeContext owner, final boolean filtering, final boolean includeCursor) {
        final ItemRewriter items = this.user().get(ItemRewriter.class);
        if (!items.isValidRecipeOutput(output)) {
            return 3;
        }
        return NativeRecipeCounter.availability(
            true,
            owner.workbench(),
            this.isInstabuild(),
            this.playerRecipeCandidates(output, owner),
            () -> this.playerInventory(owner, includeCursor, false),
            () -> items.matchesStackQuery(selectedOutput, output)
        );
    }

    public int playerRecipeCategoryAvailability(final BedrockItem output, final BedrockItem selectedOutput, final Container owner, final boolean filtering, final boolean includeCursor) {
        return this.playerRecipeCategoryAvailability(output, selectedOutput, PlayerRecipeContext.forContainer(this.user(), owner), filtering, includeCursor);
    }

    /**
     * Outside instabuild, a locked output returns 3 without counting. When not filtering,
     * candidates that do not fit the current grid also return 3 without counting.
     */
    public int playerRecipeCategoryAvailability(final BedrockItem output, final BedrockItem selectedOutput, final PlayerRecipeContext owner, final boolean filtering, final boolean includeCursor) {
        if (!this.isInstabuild()) {
            if (!this.isPlayerOutputUnlocked(output, owner)) {
                return 3;
            }
            if (!filtering && !this.playerRecipeCandidatesFit(output, owner)) {
                return 3;
            }
        }
        // When not filtering, a counted 3 is reported as 2. For example, filtering false with
        // state 3 returns 2, while filtering true returns 3 unchanged.
        int state = this.playerRecipeAvailability(output, selectedOutput, owner, filtering, includeCursor);
        return !filtering && state == 3 ? 2 : state;
    }

    public PlayerRecipeSearch playerRecipeSearch(final String query) {
        return this.playerRecipeSearch(NbtUtf8.encode(query));
    }

    public PlayerRecipeSearch playerRecipeSearch(final byte[] query) {
        return new PlayerRecipeSearch(query);
    }

    /**
     * Read from the client player's abilities on every call. A PlayerRecipeSearch instead keeps
     * the value it saw when it was created.
     */
    private boolean isInstabuild() {
        return this.user().get(EntityTracker.class).getClientPlayer().abilities().getBooleanValue(AbilitiesIndex.Instabuild);
    }

    /**
     * Fits only when there is at least one candidate and either the owner is a workbench or no
     * candidate needs a crafting table. A single oversized candidate therefore rules out the 2x2
     * grid.
     */
    private boolean playerRecipeCandidatesFit(final BedrockItem output, final PlayerRecipeContext owner) {
        List<CraftingDataStorage> candidates = this.playerOutputCandidates(output, owner);
        return !candidates.isEmpty() && (owner.workbench() || candidates.stream().noneMatch(this::requiresCraftingTable));
    }

    /**
     * A shaped recipe needs a table when either side is at least 3, so 2x3 does. Any other
     * registered recipe needs one at five or more positions: a shapeless recipe of 5 does and one
     * of 4 does not, and smithing with 3 positions does not. Throws for recipes without registered
     * ingredients.
     */
    private boolean requiresCraftingTable(final CraftingDataStorage data) {
        return data.recipe() instanceof ShapedRecipe shaped ? shaped.getWidth() >= 3 || shaped.getHeight() >= 3 : this.recipeIngredients(data).size() >= 5;
    }

    /**
     * Creative game type, judged against the level default, returns the query amount unchanged.
     * Otherwise each candidate whose first output has a nonzero amount becomes a Production
     * yielding that amount per craft, counted against the quantity-ordered inventory.
     */
    public int playerRecipeOutputCount(final BedrockItem output, final PlayerRecipeContext owner, final boolean includeCursor) {
        final ItemRewriter items = this.user().get(ItemRewriter.class);
        if (!items.isValidRecipeOutput(output)) {
            return 0;
        }
        owner.requireCurrent();
        final ClientPlayerEntity player = this.user().get(EntityTracker.class).getClientPlayer();
        if (GameTypeRewriter.isCreativeMode(player.gameType(), this.user().get(GameSessionStorage.class).getLevelGameType())) {
            return output.amount();
        }
        List<NativeRecipeCounter.Production> candidates = new ArrayList<>();
        for (CraftingDataStorage data : this.playerOutputCandidates(output, owner)) {
            BedrockItem result = firstOutput(data.recipe());
            if (result != null && result.amount() != 0) {
                candidates.add(new NativeRecipeCounter.Production(this.preparedRecipeCandidate(data), result.amount()));
            }
        }
        return NativeRecipeCounter.quantity(candidates, this.playerInventory(owner, includeCursor, true)).outputCount();
    }

    private List<NativeRecipeCounter.Candidate> playerRecipeCandidates(final BedrockItem output, final PlayerRecipeContext owner) {
        return this.playerOutputCandidates(output, owner).stream().map(this::preparedRecipeCandidate).toList();
    }

    private NativeRecipeCounter.Inventory playerInventory(final PlayerRecipeContext owner, final boolean includeCursor, final boolean quantityOrder) {
        // Picks one of four cache slots: bit 0 is includeCursor and bit 1 is quantityOrder. Cursor
        // with quantity order is slot 3 and neither is slot 0, and the same index is used in the
        // preparation array and in PlayerSources.
        int slot = (includeCursor ? 1 : 0) | (quantityOrder ? 2 : 0);
        PlayerRecipeContext.Preparation preparation = owner.preparation();
        if (preparation != null && preparation.inventories()[slot] != null) {
            return preparation.inventories()[slot];
        }
        List<NativeRecipeCounter.Source> sources = owner.sources(includeCursor);
        if (quantityOrder) {
            // Quantity order ranks crafting input, then cursor, then hotbar, then inventory, and
            // any other collection throws. Stream.sorted on a list is stable, so sources from one
            // collection keep their relative order.
            sources = sources.stream().sorted(Comparator.comparingInt(source -> switch (source.collection()) {
                case CraftingInputContainer -> 0;
                case CursorContainer -> 1;
                case HotbarContainer -> 2;
                case InventoryContainer -> 3;
                default -> throw new IllegalArgumentException("Unsupported player count source");
            })).toList();
        }
        ItemRewriter items = this.user().get(ItemRewriter.class);
        BlockStateRewriter blocks = this.user().get(BlockStateRewriter.class);
        // PlayerSources is replaced when the revision or any rewriter or item registry instance
        // changed, which discards its inventories and descriptor cache.
        if (this.playerSources == null || !this.playerSources.current(this.catalogRevision, items, blocks)) {
            this.playerSources = new PlayerSources(this.catalogRevision, items, items.getItemRegistry(), blocks);
        }
        NativeRecipeCounter.Inventory inventory = this.playerSources.inventory(slot, sources);
        // Storing the result in the preparation lets later calls in the same preparation skip even
        // the source comparison.
        if (preparation != null) {
            preparation.inventories()[slot] = inventory;
        }
        return inventory;
    }

    /**
     * Builds a grid preview for the shaped or shapeless recipe that NativeRecipeCounter selects
     * for the owner's sources, cursor included. Candidates are sorted by ascending priority value,
     * and stacks without a recipe key hash to 0.
     */
    public RecipePreview playerRecipePreview(final BedrockItem output, final PlayerRecipeContext owner) {
        owner.requireCurrent();
        List<CraftingDataStorage> candidates = NativeSort.sorted(
            this.outputCandidates(output, owner.recipeTags(this)).stream()
                .filter(data -> data.recipe() instanceof ShapedRecipe || data.recipe() instanceof ShapelessRecipe)
                .toList(),
            Comparator.comparingInt(data -> data.recipe().getPriority())
        );
        ItemRewriter items = this.user().get(ItemRewriter.class);
        List<NativeRecipeCounter.Source> sources = owner.sources(true);
        int selected = NativeRecipeCounter.select(candidates.stream().map(this::playerRecipeCandidate).toList(), owner.workbench(), sources, item -> {
            ItemRecipeKey key = items.recipeKey(item);
            return key == null ? 0 : key.descriptorHash();
        });
        // A negative index means no candidate was selected, so there is no preview.
        if (selected < 0) {
            return null;
        }
        CraftingDataStorage data = candidates.get(selected);
        List<NativeRecipeDescriptor> descriptors = this.recipeIngredients(data);
        // Amounts come from the recipe's own list, which is the list its descriptors were resolved
        // from, so both share indexes.
        List<ItemDescriptor> ingredients = data.recipe() instanceof ShapedRecipe shaped ? shaped.getIngredients() : ((ShapelessRecipe) data.recipe()).getIngredients();
        // The grid side is 3 at a workbench and 2 otherwise. Shapeless recipes use the full side
        // as their width, so their ingredients fill rows left to right.
        int size = owner.workbench() ? 3 : 2;
        int width = data.recipe() instanceof ShapedRecipe shaped ? shaped.getWidth() : size;
        String preferred = this.preferredRecipeFamily(sources);
        NativeRecipeRegistry registry = this.recipeRegistry();
        Map<Integer, BedrockItem> slots = new HashMap<>();
        // Slot 0 holds a copy of the output; requireNonNull throws if the selected recipe has no
        // output.
        slots.put(0, Objects.requireNonNull(firstOutput(data.recipe())).copy());
        for (int index = 0; index < descriptors.size(); index++) {
            NativeRecipeDescriptor descriptor = descriptors.get(index);
            // Skipped positions still advance the index, so later ingredients keep their grid
            // positions.
            if (descriptor.isEmpty(registry)) {
                continue;
            }
            NativeRecipeDescriptor.Preview preview = descriptor.preview(registry, preferred, ingredients.get(index).amount());
            if (preview == null) {
                continue;
            }
            BedrockItem stack = items.createRecipePreview(preview.descriptor(), preview.amount());
            if (!stack.isEmpty()) {
                // Maps an ingredient index to slot 1 + row * size + column. For a width-2 shaped
                // recipe at a workbench, index 3 is row 1 column 1, giving 1 + 3 + 1 = 5.
                slots.put(1 + index / width * size + index % width, stack);
            }
        }
        return new RecipePreview(data, slots);
    }

    /**
     * Chooses the wood family used to render ingredients that allow several families, from the
     * player's inventory and hotbar only.
     */
    private String preferredRecipeFamily(final List<NativeRecipeCounter.Source> sources) {
        final ItemRegistry items = this.user().get(ItemRewriter.class).getItemRegistry();
        Set<String> tags = Set.of("minecraft:logs", "minecraft:planks", "minecraft:wooden_slabs");
        // Prefixes are ordered by unsigned comparison of their NbtUtf8 bytes, so first() gives the
        // same answer whatever order the stacks are in.
        TreeSet<String> prefixes = new TreeSet<>((first, second) -> Arrays.compareUnsigned(NbtUtf8.encode(first), NbtUtf8.encode(second)));
        for (NativeRecipeCounter.Source source : sources) {
            if (source.collection() != ContainerEnumName.InventoryContainer && source.collection() != ContainerEnumName.HotbarContainer) {
                continue;
            }
            for (BedrockItem stack : source.items()) {
                NativeItemDefinitions.Definition<?> definition = items.definition(stack);
                if (stack.isEmpty() || definition == null) {
                    continue;
                }
                String prefix = NativeRecipeDescriptor.familyPrefix(definition.identifier());
                // Only stacks whose associated block is bamboo_block, or that carry one of the
                // log, plank or wooden slab tags, contribute, and only when they give a non-empty
                // family prefix.
                if (!prefix.isEmpty() && ("minecraft:bamboo_block".equals(items.associatedBlock(definition)) || items.tags(definition).stream().anyMatch(tags::contains))) {
                    prefixes.add(prefix);
                }
            }
        }
        // With no qualifying stack the oak family is used.
        return prefixes.isEmpty() ? "oak" : prefixes.first();
    }

    /**
     * Adapts a registered recipe to NativeRecipeCounter.Recipe. Positions come from the resolved
     * descriptors and amounts from the recipe's own list, in the order updateCraftingDataList
     * resolved them. Types other than shaped, shapeless or smithing throw.
     */
    public NativeRecipeCounter.Candidate playerRecipeCandidate(final CraftingDataStorage data) {
        List<NativeRecipeDescriptor> positions = this.recipeIngredients(data);
        List<ItemDescriptor> ingredients = switch (data.recipe()) {
            case ShapedRecipe shaped -> shaped.getIngredients();
            case ShapelessRecipe shapeless -> shapeless.getIngredients();
            case SmithingRecipe smithing -> List.of(smithing.getTemplate(), smithing.getBaseIngredient(), smithing.getAdditionIngredient());
            default -> throw new IllegalArgumentException("Unsupported player recipe");
        };
        return new NativeRecipeCounter.Candidate(data.recipe().getPriority(), this.requiresCraftingTable(data), new NativeRecipeCounter.Recipe() {
            @Override public int ingredientCount() { return positions.size(); }
            // emptyIngredient and matchesIngredient build a registry from the current rewriters on
            // each call, so they follow rewriter changes without any cache.
            @Override public boolean emptyIngredient(final int index) { return positions.get(index).isEmpty(CraftingDataTracker.this.recipeRegistry()); }
            @Override public boolean matchesIngredient(final int index, final BedrockItem item) { return CraftingDataTracker.this.matchesRetainedIngredient(positions.get(index), item); }
            @Override public int ingredientAmount(final int index) { return ingredients.get(index).amount(); }
        });
    }

    /**
     * Wraps playerRecipeCandidate for counting against prepared inventories. It keeps priority,
     * table requirement, emptiness and amounts, but routes matching through the PlayerSources
     * caches.
     */
    private NativeRecipeCounter.Candidate preparedRecipeCandidate(final CraftingDataStorage data) {
        NativeRecipeCounter.Candidate candidate = this.playerRecipeCandidate(data);
        List<NativeRecipeDescriptor> positions = this.recipeIngredients(data);
        NativeRecipeCounter.Recipe recipe = candidate.recipe();
        return new NativeRecipeCounter.Candidate(candidate.priority(), candidate.requiresCraftingTable(), new NativeRecipeCounter.Recipe() {
            @Override public int ingredientCount() { return recipe.ingredientCount(); }
            @Override public boolean emptyIngredient(final int index) { return recipe.emptyIngredient(index); }
            @Override public boolean matchesIngredient(final int index, final BedrockItem item) {
                // Reads the playerSources field at call time, so playerInventory must have built
                // it. Item descriptors then come from its per-stack cache instead of fresh
                // lookups.
                var sources = CraftingDataTracker.this.playerSources;
                return positions.get(index).matchesSource(item, sources.registry, sources::descriptor);
            }
            @Override public int ingredientAmount(final int index) { return recipe.ingredientAmount(index); }
            // The recipe instance is the identity, and each position's descriptor resolved against
            // the cached registry is its key, giving the counter stable keys to group by.
            @Override public Object identity() { return data; }
            @Override public Object ingredientKey(final int index) { return positions.get(index).resolved(CraftingDataTracker.this.playerSources.registry); }
        });
    }

    public ItemRecipeDescriptor craftDescriptor(final CraftingDataStorage data, final int index, final ItemRecipeDescriptor source) {
        return this.recipeIngredients(data).get(index).craftDescriptor(source, this.recipeRegistry());
    }

    /**
     * Returns null when a shaped or shapeless recipe has no results or the type is not one of the
     * three handled; smithing always has its single result.
     */
    public static BedrockItem firstOutput(final Recipe recipe) {
        List<BedrockItem> outputs = switch (recipe) {
            case ShapedRecipe shaped -> shaped.getResults();
            case ShapelessRecipe shapeless -> shapeless.getResults();
            case SmithingRecipe smithing -> List.of(smithing.getResult());
            default -> List.<BedrockItem>of();
        };
        return outputs.isEmpty() ? null : outputs.getFirst();
    }

    public void sendJavaGhostRecipe(final UserConnection user, final int containerId, final int displayId) {
        RecipeDisplay display = this.displayedRecipes.get(displayId);
        // The request is ignored unless the id was in the last book sent and the snapshot still
        // maps it to the same recipe instance. That check fails after any revision bump.
        if (display == null || this.getDisplayedRecipe(displayId) != display.data()) {
            return;
        }
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.PLACE_GHOST_RECIPE, user);
        packet.write(Types.VAR_INT, containerId);
        this.writeRecipeDisplay(packet, display);
        packet.send(BedrockProtocol.class);
    }

    /**
     * Merges or replaces the registered recipes, resolves their ingredients, prunes stale display
     * ids and then publishes a new revision.
     */
    public void updateCraftingDataList(final List<CraftingDataStorage> recipes, final boolean clear) {
        // The next revision is computed first, so an overflow throws from incrementExact before
        // any state changes.
        final long revision = Math.incrementExact(this.catalogRevision);
        final List<CraftingDataStorage> registered = new ArrayList<>();
        final Set<RecipeRegistrationKey> identities = new HashSet<>();
        final Set<Integer> networkIds = new HashSet<>();
        final Map<CraftingDataStorage, List<NativeRecipeDescriptor>> ingredients = new IdentityHashMap<>();
        // Without clear, existing recipes and their descriptors are kept and seeded into the
        // duplicate checks, so incoming entries cannot replace them.
        if (!clear) {
            ingredients.putAll(this.recipeIngredients);
            for (CraftingDataStorage data : this.recipes) {
                registered.add(data);
                identities.add(registrationKey(data));
                networkIds.add(data.networkId());
            }
        }
        for (CraftingDataStorage data : recipes) {
            RecipeRegistrationKey identity = registrationKey(data);
            // Entries are dropped if their network id is 0, their (unique id, tag) pair was
            // already seen, or their network id was already seen. Duplicates within the same batch
            // lose to the first occurrence.
            if (data.networkId() == 0 || identities.contains(identity) || networkIds.contains(data.networkId())) {
                continue;
            }
            // Only shaped, shapeless and smithing recipes get resolved descriptors. Other types
            // are still registered, but recipeIngredients throws for them.
            List<ItemDescriptor> inputs = switch (data.recipe()) {
                case ShapedRecipe recipe -> recipe.getIngredients();
                case ShapelessRecipe recipe -> recipe.getIngredients();
                case SmithingRecipe recipe -> List.of(recipe.getTemplate(), recipe.getBaseIngredient(), recipe.getAdditionIngredient());
                default -> null;
            };
            if (inputs != null) {
                ingredients.put(
                    data,
                    inputs.stream().map(input -> NativeRecipeDescriptor.resolve(input, this::recipeRegistry)).toList()
                );
            }
            identities.add(identity);
            networkIds.add(data.networkId());
            registered.add(data);
        }
        this.recipes = List.copyOf(registered);
        this.recipeIngredients = ingredients;
        Set<CraftingDataStorage> retained = Collections.newSetFromMap(new IdentityHashMap<>());
        retained.addAll(registered);
        // Pruning by identity keeps the display ids of retained recipes and drops the rest; new
        // recipes later draw fresh ids from nextDisplayId.
        this.displayIds.keySet().retainAll(retained);
        // The revision is published last, after the recipe list and descriptor map are in place.
        this.catalogRevision = revision;
    }

    /**
     * Throws for any instance without registered descriptors, including an equal copy of a
     * registered recipe, because the map compares by identity.
     */
    public List<NativeRecipeDescriptor> recipeIngredients(final CraftingDataStorage data) {
        List<NativeRecipeDescriptor> ingredients = this.recipeIngredients.get(data);
        if (ingredients == null) {
            throw new IllegalArgumentException("Recipe does not own registered crafting ingredients");
        }
        return ingredients;
    }

    /**
     * Built fresh from the current rewriters each call; resolved descriptors call it through the
     * supplier given at registration.
     */
    private NativeRecipeRegistry recipeRegistry() {
        return new NativeRecipeRegistry(this.user().get(ItemRewriter.class).getItemRegistry(), this.user().get(BlockStateRewriter.class));
    }

    private static RecipeRegistrationKey registrationKey(final CraftingDataStorage data) {
        return new RecipeRegistrationKey(data.recipe().getUniqueId(), data.recipe().getRecipeTag());
    }

    public void updateUnlockedRecipes(final int type, final List<String> ids) {
        // Types outside 1 to 4 return without touching the revision. Within range the revision
        // advances even when the set does not change, for example when removing an id that was
        // never unlocked.
        if (type < 1 || type > 4) {
            return;
        }
        final long revision = Math.incrementExact(this.catalogRevision);
        switch (type) {
            // Type 1 replaces the set, 2 adds, 3 removes and 4 clears, ignoring ids.
            case 1 -> { this.unlockedRecipeIds.clear(); this.unlockedRecipeIds.addAll(ids); }
            case 2 -> this.unlockedRecipeIds.addAll(ids);
            case 3 -> this.unlockedRecipeIds.removeAll(ids);
            case 4 -> this.unlockedRecipeIds.clear();
            default -> {
            }
        }
        this.catalogRevision = revision;
    }

    /**
     * Assigns ids in first-request order starting at 0, and only for instances without one. The
     * guard runs before the increment, so the largest id handed out is Integer.MAX_VALUE - 1 and
     * the next new recipe throws.
     */
    int displayIdFor(final CraftingDataStorage data) {
        return this.displayIds.computeIfAbsent(data, ignored -> {
            if (this.nextDisplayId == Integer.MAX_VALUE) {
                throw new IllegalStateException("Recipe identities are exhausted");
            }
            return this.nextDisplayId++;
        });
    }

    boolean isRecipeUnlocked(final CraftingDataStorage data) {
        return data.alwaysUnlocked() || this.unlockedRecipeIds.contains(data.recipe().getUniqueId());
    }

    /**
     * Smithing-table requests scan trim and transform recipes tagged smithing_table in
     * registration order and return the first whose three slots match. Any other tag goes through
     * grid matching: crafting_table uses the block's contexts, and other tags are used as the only
     * context.
     */
    public CraftingDataStorage getRecipeData(final Container container, final String tag) {
        if (!"smithing_table".equals(tag)) {
            final RecipeMatch craft = "crafting_table".equals(tag) ? this.getRecipeMatch(container) : this.getRecipeMatch(container, List.of(tag));
            return craft == null ? null : craft.data();
        }
        for (CraftingDataStorage data : this.recipes) {
            if (!data.recipe().getRecipeTag().equals(tag) || data.type() != RecipeType.SMITHING_TRIM && data.type() != RecipeType.SMITHING_TRANSFORM) {
                continue;
            }
            if (matchesSmithing(container, (SmithingRecipe) data.recipe())) {
                return data;
            }
        }
        return null;
    }

    /**
     * A container without a position uses the default tags. Otherwise the block state at its
     * position is read, and a minecraft:crafting_table compound in its components supplies the
     * tags.
     */
    public List<String> recipeContexts(final Container container) {
        if (container.position() == null) {
            return NativeCraftingContext.DEFAULT_TAGS;
        }
        final int state = this.user().get(ChunkTracker.class).getBlockState(container.position());
        final CompoundTag components = this.user().get(BlockStateRewriter.class).blockComponents(state);
        return components != null && components.get("minecraft:crafting_table") instanceof CompoundTag crafting
            ? NativeCraftingContext.read(crafting).tags()
            : NativeCraftingContext.DEFAULT_TAGS;
    }

    public RecipeMatch getRecipeMatch(final Container container) {
        return this.getRecipeMatch(container, this.recipeContexts(container));
    }

    /**
     * The grid is 2 wide for the player inventory and 3 otherwise, and every grid slot is read
     * once up front. Among shaped and shapeless recipes tagged with a listed context, the lowest
     * priority value wins, and ties keep the earlier registration because the comparison is
     * strict.
     */
    private RecipeMatch getRecipeMatch(final Container container, final List<String> contexts) {
        final int gridWidth = container instanceof InventoryContainer ? 2 : 3;
        BedrockItem[] inputs = new BedrockItem[gridWidth * gridWidth];
        for (int slot = 0; slot < inputs.length; slot++) {
            inputs[slot] = this.input(container, slot);
        }
        RecipeMatch selected = null;
        for (CraftingDataStorage data : this.recipes) {
            if (!contexts.contains(data.recipe().getRecipeTag())) {
                continue;
            }
            int[] matched = switch (data.type()) {
                case SHAPELESS, USER_DATA_SHAPELESS -> matchShapeless(((ShapelessRecipe) data.recipe()).getIngredients(), inputs, (index, descriptor, item) -> matchesRegisteredIngredient(data, index, descriptor, item));
                case SHAPED -> matchShaped((ShapedRecipe) data.recipe(), inputs, gridWidth, (index, descriptor, item) -> matchesRegisteredIngredient(data, index, descriptor, item));
                default -> null;
            };
            if (matched != null && (selected == null || data.recipe().getPriority() < selected.data().recipe().getPriority())) {
                selected = new RecipeMatch(data, matched);
            }
        }
        return selected;
    }

    /**
     * Reads the template from container slot 53, the base from 51 and the addition from 52,
     * checking each descriptor and stack amount.
     */
    private boolean matchesSmithing(final Container container, final SmithingRecipe recipe) {
        return this.matches(recipe.getTemplate(), container.getItem(53))
            && this.matches(recipe.getBaseIngredient(), container.getItem(51))
            && this.matches(recipe.getAdditionIngredient(), container.getItem(52));
    }

    /**
     * Returns null when there are more ingredients than grid slots. Otherwise it returns the
     * per-slot consumed amounts from a backtracking assignment, or null if no assignment exists.
     */
    static int[] matchShapeless(final List<ItemDescriptor> ingredients, final BedrockItem[] inputs, final IngredientMatcher matches) {
        if (ingredients.size() > inputs.length) {
            return null;
        }
        int[] amounts = new int[inputs.length];
        return CraftingDataTracker.assignIngredient(ingredients, inputs, matches, amounts, 0) ? amounts : null;
    }

    /**
     * Places ingredient index into a free, non-empty, matching slot and recurses; if that fails it
     * clears the slot and tries the next. Example: ingredient 0 matches slots 0 and 1 but
     * ingredient 1 only slot 0. Trying 0 in slot 0 fails, so it backtracks and succeeds with 0 in
     * slot 1 and 1 in slot 0.
     */
    private static boolean assignIngredient(final List<ItemDescriptor> ingredients, final BedrockItem[] inputs, final IngredientMatcher matches, final int[] amounts, final int index) {
        // Every ingredient is placed; succeed only if no non-empty input was left unused.
        if (index == ingredients.size()) {
            for (int slot = 0; slot < inputs.length; slot++) {
                if (amounts[slot] == 0 && !inputs[slot].isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        ItemDescriptor ingredient = ingredients.get(index);
        for (int slot = 0; slot < inputs.length; slot++) {
            // A nonzero amount marks a slot as taken. An ingredient whose amount is zero or less
            // never takes a slot, so a recipe containing one never matches.
            if (amounts[slot] != 0 || inputs[slot].isEmpty() || ingredient.amount() <= 0 || !matches.matches(index, ingredient, inputs[slot])) {
                continue;
            }
            amounts[slot] = ingredient.amount();
            if (assignIngredient(ingredients, inputs, matches, amounts, index + 1)) {
                return true;
            }
            amounts[slot] = 0;
        }
        return false;
    }

    static int[] matchShaped(final ShapedRecipe recipe, final BedrockItem[] inputs, final IngredientMatcher matches) {
        return matchShaped(recipe, inputs, 3, matches);
    }

    /**
     * Returns per-slot amounts for the first placement of the pattern that fits the grid, or null.
     * Zero-sized patterns and patterns wider or taller than the grid are rejected at once.
     */
    static int[] matchShaped(final ShapedRecipe recipe, final BedrockItem[] inputs, final int gridWidth, final IngredientMatcher matches) {
        final int height = recipe.getHeight();
        final int width = recipe.getWidth();
        if (width == 0 || height == 0 || width > gridWidth || height > gridWidth) {
            return null;
        }
        // Offsets are tried top to bottom and left to right, with the unmirrored pattern before
        // the mirrored one at each offset, and the first fit wins. A 2x2 recipe on a 3x3 grid has
        // four offsets.
        for (int startY = 0; startY <= gridWidth - height; startY++) {
            for (int startX = 0; startX <= gridWidth - width; startX++) {
                int[] amounts = matchPattern(inputs, recipe, startX, startY, false, gridWidth, matches);
                if (amounts != null) {
                    return amounts;
                }
                if (recipe.isMirrored()) {
                    amounts = matchPattern(inputs, recipe, startX, startY, true, gridWidth, matches);
                    if (amounts != null) {
                        return amounts;
                    }
                }
            }
        }
        return null;
    }

    private static int[] matchPattern(final BedrockItem[] inputs, final ShapedRecipe recipe, final int startX, final int startY, final boolean mirror, final int gridWidth, final IngredientMatcher matches) {
        final int[] amounts = new int[inputs.length];
        for (int y = 0; y < gridWidth; y++) {
            for (int x = 0; x < gridWidth; x++) {
                final int py = y - startY;
                final int px = x - startX;
                final int slot = y * gridWidth + x;
                final BedrockItem item = inputs[slot];
                // Every cell outside the placed pattern must be empty.
                if (py < 0 || py >= recipe.getHeight() || px < 0 || px >= recipe.getWidth()) {
                    if (!item.isEmpty()) {
                        return null;
                    }
                    continue;
                }
                // Mirroring reads columns right to left: with width 3, px 0 reads column 2.
                final int column = mirror ? recipe.getWidth() - 1 - px : px;
                final int index = py * recipe.getWidth() + column;
                final ItemDescriptor ingredient = recipe.getIngredients().get(index);
                // The matcher also sees empty cells, so the pattern's ingredient at that position
                // decides whether emptiness is accepted.
                if (!matches.matches(index, ingredient, item)) {
                    return null;
                }
                // Empty cells inside the pattern consume nothing.
                amounts[slot] = item.isEmpty() ? 0 : ingredient.amount();
            }
        }
        return amounts;
    }

    /**
     * The player inventory grid reads the HUD container from slot 28, so a 2x2 grid covers 28 to
     * 31. Crafters use the index directly, and other containers translate index + 1 through
     * bedrockSlot.
     */
    private BedrockItem input(final Container container, final int index) {
        if (container instanceof InventoryContainer) {
            return this.user().get(InventoryTracker.class).getHudContainer().getItem(28 + index);
        }
        if (container instanceof CrafterContainer) {
            return container.getItem(index);
        }
        return container.getItem(container.bedrockSlot(index + 1));
    }

    /**
     * Checks the registered descriptor at the ingredient's index, then the stack size. Empty cells
     * skip the size check, so only the descriptor decides whether they are accepted.
     */
    private boolean matchesRegisteredIngredient(final CraftingDataStorage data, final int index, final ItemDescriptor descriptor, final BedrockItem item) {
        return this.matchesRetainedIngredient(this.recipeIngredients(data).get(index), item) && (item.isEmpty() || item.amount() >= descriptor.amount());
    }

    /**
     * Builds the registry from the current rewriters and lets the descriptor derive item
     * descriptors through ItemRewriter.recipeDescriptor.
     */
    private boolean matchesRetainedIngredient(final NativeRecipeDescriptor descriptor, final BedrockItem item) {
        final ItemRewriter items = this.user().get(ItemRewriter.class);
        final NativeRecipeRegistry registry = new NativeRecipeRegistry(items.getItemRegistry(), this.user().get(BlockStateRewriter.class));
        return descriptor.matchesSource(item, registry, items::recipeDescriptor);
    }

    /**
     * Smithing slots match against the unresolved descriptor via the connection, with the same
     * size rule for non-empty stacks.
     */
    private boolean matches(final ItemDescriptor descriptor, final BedrockItem item) {
        return descriptor.matchesItem(this.user(), item) && (item.isEmpty() || item.amount() >= descriptor.amount());
    }

    /**
     * Toasts are produced only for type 2 (add) updates, outside creative, with recipesUnlock and
     * showRecipeMessages both on; otherwise the set is empty.
     */
    public static Set<String> recipeToastIds(final int type, final List<String> ids, final boolean creative, final boolean recipesUnlock, final boolean showRecipeMessages) {
        return type == 2 && !creative && recipesUnlock && showRecipeMessages ? Set.copyOf(ids) : Set.of();
    }

    /**
     * Stacks whose Java conversion is empty, or whose Java id has no identifier in the inverse
     * mapping, are skipped.
     */
    public List<String> recipeToastItems(final List<String> ids) {
        final ItemRewriter rewriter = this.user().get(ItemRewriter.class);
        List<String> items = new ArrayList<>();
        for (BedrockItem result : recipeToastResults(this.recipes, ids)) {
            Item item = rewriter.javaItem(result);
            String identifier = item.isEmpty() ? null : BedrockProtocol.MAPPINGS.getJavaItems().inverse().get(item.identifier());
            if (identifier != null) {
                items.add(identifier);
            }
        }
        return items;
    }

    /**
     * Resolves unlocked ids to crafting-table outputs; recipes with other tags and smithing
     * recipes contribute nothing.
     */
    static List<BedrockItem> recipeToastResults(final List<CraftingDataStorage> recipes, final List<String> ids) {
        final Map<String, BedrockItem> results = new HashMap<>();
        for (CraftingDataStorage data : recipes) {
            if (!"crafting_table".equals(data.recipe().getRecipeTag())) {
                continue;
            }
            List<BedrockItem> outputs = switch (data.recipe()) {
                case ShapedRecipe shaped -> shaped.getResults();
                case ShapelessRecipe shapeless -> shapeless.getResults();
                default -> List.<BedrockItem>of();
            };
            if (!outputs.isEmpty()) {
                // putIfAbsent keeps the first registered output per unique id.
                results.putIfAbsent(data.recipe().getUniqueId(), outputs.get(0));
            }
        }
        final Set<Long> listed = new HashSet<>();
        final List<BedrockItem> entries = new ArrayList<>();
        for (String id : ids) {
            final BedrockItem result = results.get(id);
            // Identifier and data are packed into one long for deduplication: identifier 5 with
            // data 2 gives 5 << 16 | 2 = 327682. Ids yielding the same stack are listed once, in
            // ids order.
            if (result != null && listed.add((long) result.identifier() << 16 | result.data() & 0xffff)) {
                entries.add(result);
            }
        }
        return entries;
    }

    public void sendJavaUpdateRecipes(final UserConnection user) {
        this.sendJavaUpdateRecipes(user, Set.of());
    }

    public void sendJavaUpdateRecipes(final UserConnection user, final Set<String> toastRecipeIds) {
        final ItemRewriter rewriter = user.get(ItemRewriter.class);
        final List<StonecutterEntry> entries = new ArrayList<>();
        for (CraftingDataStorage data : this.recipes) {
            // Only shapeless stonecutter recipes with exactly one ingredient and at least one
            // result are sent. Each Java id the ingredient maps to becomes its own single-input
            // entry.
            if (!(data.recipe() instanceof ShapelessRecipe recipe) || !"stonecutter".equals(recipe.getRecipeTag()) || recipe.getIngredients().size() != 1 || recipe.getResults().isEmpty()) {
                continue;
            }
            ItemDescriptor descriptor = recipe.getIngredients().get(0);
            HolderSet inputs = javaIngredient(rewriter, descriptor);
            if (inputs == null || inputs.ids().length == 0) {
                continue;
            }
            Item javaOutput = rewriter.javaItem(recipe.getResults().get(0));
            if (javaOutput.isEmpty()) {
                continue;
            }
            for (int inputId : inputs.ids()) {
                entries.add(new StonecutterEntry(inputId, javaOutput));
            }
        }

        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.UPDATE_RECIPES, user);
        // Smithing property sets are written before the stonecutter list, and the recipe book
        // follows as a separate packet after this one is sent.
        final Map<String, int[]> propertySets = this.smithingPropertySets(rewriter);
        packet.write(Types.VAR_INT, propertySets.size());
        for (Map.Entry<String, int[]> set : propertySets.entrySet()) {
            packet.write(Types.STRING, set.getKey());
            packet.write(Types.VAR_INT_ARRAY_PRIMITIVE, set.getValue());
        }
        packet.write(Types.VAR_INT, entries.size());
        for (StonecutterEntry entry : entries) {
            writeStonecutterRecipe(packet, entry.inputId(), BedrockProtocol.MAPPINGS.getJavaSlotDisplayId("minecraft:item_stack"), entry.output());
        }
        packet.send(BedrockProtocol.class);
        this.sendJavaRecipeBook(user, rewriter, toastRecipeIds);
    }

    /**
     * Prepares the displays, which also records the snapshot for ghost lookups, and sends them all
     * in one RECIPE_BOOK_ADD.
     */
    private void sendJavaRecipeBook(final UserConnection user, final ItemRewriter rewriter, final Set<String> toastRecipeIds) {
        final Map<Integer, RecipeDisplay> current = this.prepareJavaRecipeBook(rewriter);
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.RECIPE_BOOK_ADD, user);
        packet.write(Types.VAR_INT, current.size());
        for (Map.Entry<Integer, RecipeDisplay> entry : current.entrySet()) {
            final RecipeDisplay display = entry.getValue();
            packet.write(Types.VAR_INT, entry.getKey());
            this.writeRecipeDisplay(packet, display);
            // Each entry carries its id, the display, an absent group and the station category.
            // The ingredient list follows, with empty holders left out and the count computed with
            // the same filter so it matches what is written.
            packet.write(Types.OPTIONAL_VAR_INT, null);
            packet.write(Types.VAR_INT, display.station().category());
            packet.write(Types.BOOLEAN, true);
            packet.write(Types.VAR_INT, (int) display.ingredients().stream().filter(holder -> holder.ids().length > 0).count());
            for (HolderSet ingredient : display.ingredients()) {
                if (ingredient.ids().length > 0) {
                    packet.write(Types.HOLDER_SET, ingredient);
                }
            }
            // The flag byte is 1 only for recipes named in toastRecipeIds.
            packet.write(Types.BYTE, (byte) (toastRecipeIds.contains(display.data().recipe().getUniqueId()) ? 1 : 0));
        }
        packet.write(Types.BOOLEAN, true);
        packet.send(BedrockProtocol.class);
    }

    /**
     * The all-recipe catalog assigns display ids to every registered recipe, so each display's id
     * matches its catalog entry. The stored immutable map is returned, and ghost requests are
     * later checked against it.
     */
    Map<Integer, RecipeDisplay> prepareJavaRecipeBook(final ItemRewriter rewriter) {
        final List<RecipeDisplay> displays = this.recipeBookDisplays(rewriter);
        final RecipeCatalog catalog = this.recipeCatalog(data -> true);
        final Map<Integer, RecipeDisplay> current = new HashMap<>();
        for (RecipeDisplay display : displays) {
            current.put(this.displayIdFor(display.data()), display);
        }
        this.displayedCatalog = catalog;
        this.displayedRecipes = Map.copyOf(current);
        return this.displayedRecipes;
    }

    /**
     * Builds Java displays for unlocked recipes whose tag names a known station, skipping any
     * recipe that cannot be shown faithfully.
     */
    List<RecipeDisplay> recipeBookDisplays(final ItemRewriter rewriter) {
        final Map<RecipeBookStation, Integer> stationItems = new EnumMap<>(RecipeBookStation.class);
        for (RecipeBookStation station : RecipeBookStation.values()) {
            // Each station's Java item is found via the Bedrock item minecraft:<tag>. A station
            // with no such item, or one converting to an empty Java item, gets no recipes.
            final Integer stationId = rewriter.getItems().get("minecraft:" + station.tag());
            if (stationId != null) {
                final Item javaStation = rewriter.javaItem(new BedrockItem(stationId));
                if (!javaStation.isEmpty()) {
                    stationItems.put(station, javaStation.identifier());
                }
            }
        }
        final List<RecipeDisplay> displays = new ArrayList<>();
        for (CraftingDataStorage data : this.recipes) {
            final RecipeBookStation station = RecipeBookStation.fromTag(data.recipe().getRecipeTag());
            if (station == null || !this.isRecipeUnlocked(data)) {
                continue;
            }
            final Integer javaStationId = stationItems.get(station);
            if (javaStationId == null) {
                continue;
            }
            final int width;
            final int height;
            final List<ItemDescriptor> ingredients;
            final BedrockItem output;
            // Crafting-table shaped recipes need a result and sides of 1 to 3. Shaped recipes
            // under a cooking station fall to the final else and are skipped.
            if (station == RecipeBookStation.CRAFTING_TABLE && data.recipe() instanceof final ShapedRecipe shaped) {
                if (shaped.getResults().isEmpty()) {
                    continue;
                }
                width = shaped.getWidth();
                height = shaped.getHeight();
                if (width == 0 || height == 0 || width > 3 || height > 3) {
                    continue;
                }
                ingredients = shaped.getIngredients();
                output = shaped.getResults().get(0);
            } else if (data.recipe() instanceof final ShapelessRecipe shapeless) {
                // Shapeless recipes need a result and at least one ingredient: at most 9 for the
                // crafting table, exactly 1 for a cooking station. Width and height 0 mark them as
                // shapeless for writeRecipeDisplay.
                if (shapeless.getResults().isEmpty()
                    || shapeless.getIngredients().isEmpty()
                    || (station == RecipeBookStation.CRAFTING_TABLE ? shapeless.getIngredients().size() > 9 : shapeless.getIngredients().size() != 1)
                ) {
                    continue;
                }
                width = 0;
                height = 0;
                ingredients = shapeless.getIngredients();
                output = shapeless.getResults().get(0);
            } else {
                continue;
            }
            if (rewriter.javaItem(output).isEmpty()) {
                continue;
            }
            final List<HolderSet> holders = new ArrayList<>(ingredients.size());
            boolean representable = true;
            for (ItemDescriptor ingredient : ingredients) {
                final HolderSet holder = javaIngredient(rewriter, ingredient);
                // A null holder rejects the recipe. An empty holder is accepted for the crafting
                // table, where it is written as an empty slot, but rejects a cooking recipe.
                if (holder == null || (station != RecipeBookStation.CRAFTING_TABLE && holder.ids().length == 0)) {
                    representable = false;
                    break;
                }
                holders.add(holder);
            }
            if (representable) {
                displays.add(new RecipeDisplay(data, width, height, holders, rewriter.javaItem(output), station, javaStationId));
            }
        }
        return List.copyOf(displays);
    }

    private void writeRecipeDisplay(final PacketWrapper packet, final RecipeDisplay display) {
        writeRecipeDisplay(packet, display, BedrockProtocol.MAPPINGS::getJavaSlotDisplayId);
    }

    static void writeRecipeDisplay(final PacketWrapper packet, final RecipeDisplay display, final ToIntFunction<String> slotDisplayId) {
        final boolean cooking = display.station() != RecipeBookStation.CRAFTING_TABLE;
        // The leading kind is 2 for any cooking station, 0 for shapeless crafting (width 0) and 1
        // for shaped crafting. Shaped crafting also carries width and height, and cooking displays
        // carry their single ingredient without a count.
        packet.write(Types.VAR_INT, cooking ? 2 : display.width() == 0 ? 0 : 1);
        if (!cooking) {
            if (display.width() != 0) {
                packet.write(Types.VAR_INT, display.width());
                packet.write(Types.VAR_INT, display.height());
            }
            packet.write(Types.VAR_INT, display.ingredients().size());
        }
        for (HolderSet ingredient : display.ingredients()) {
            writeIngredientDisplay(packet, ingredient, slotDisplayId);
        }
        if (cooking) {
            packet.write(Types.VAR_INT, slotDisplayId.applyAsInt("minecraft:any_fuel"));
        }
        packet.write(Types.VAR_INT, slotDisplayId.applyAsInt("minecraft:item_stack"));
        packet.write(VersionedTypes.V26_3.itemTemplate, display.output());
        packet.write(Types.VAR_INT, slotDisplayId.applyAsInt("minecraft:item"));
        packet.write(Types.VAR_INT, display.craftingStationId());
        // Cooking displays end with a zero VarInt and a zero float after the station.
        if (cooking) {
            packet.write(Types.VAR_INT, 0);
            packet.write(Types.FLOAT, 0F);
        }
    }

    /**
     * Values from 0 up to 32766 pass through, and anything else becomes 0: 5 stays 5, while -1 and
     * 32767 both give 0.
     */
    static short javaDisplayAuxValue(final int auxValue) {
        return auxValue >= 0 && auxValue < Short.MAX_VALUE ? (short) auxValue : 0;
    }

    /**
     * Converts one Bedrock ingredient into the Java item ids it can stand for. Null means it
     * cannot be represented.
     */
    static HolderSet javaIngredient(final ItemRewriter rewriter, final ItemDescriptor ingredient) {
        // Invalid descriptors map to an empty set rather than null, so callers can tell them apart
        // from ingredients that cannot be converted.
        if (ingredient instanceof ItemDescriptor.InvalidDescriptor) {
            return HolderSet.of(new int[0]);
        }
        if (ingredient instanceof final ItemDescriptor.ItemNameDescriptor named) {
            final NativeItemDefinitions.Lookup<?> lookup = rewriter.getItemRegistry().lookup(named.fullName(), named.auxValue());
            if (lookup.definition() == null) {
                return null;
            }
            // Named descriptors resolve to a single Java item through the registry lookup, with
            // the auxiliary value clamped first. A missing definition or an empty Java item yields
            // null.
            final Item javaItem = rewriter.javaItem(new BedrockItem(lookup.definition().id(), javaDisplayAuxValue(lookup.auxiliary()), (byte) 1));
            return javaItem.isEmpty() ? null : HolderSet.of(new int[]{javaItem.identifier()});
        }
        final Predicate<Collection<String>> tagMatcher;
        if (ingredient instanceof final ItemDescriptor.ItemTagDescriptor tagged) {
            tagMatcher = tags -> tags.contains(tagged.itemTag());
        } else if (ingredient instanceof final ItemDescriptor.MolangDescriptor molang) {
            // A Molang expression that fails to compile yields null.
            final RecipeMolangExpression query = RecipeMolangExpression.compile(molang.tagExpression()).orElse(null);
            if (query == null) {
                return null;
            }
            tagMatcher = query::matches;
        } else {
            return null;
        }
        final ItemRegistry registry = rewriter.getItemRegistry();
        // Every definition whose tags satisfy the matcher is converted. Only positive Java ids are
        // kept, distinct and sorted, so the set does not depend on registry order.
        final int[] ids = registry.definitions().stream()
            .filter(definition -> tagMatcher.test(registry.tags(definition)))
            .map(definition -> rewriter.createDefinitionItem(definition, 0, 1))
            .filter(item -> !item.isEmpty())
            .mapToInt(item -> rewriter.javaItem(item).identifier())
            .filter(id -> id > 0)
            .distinct()
            .sorted()
            .toArray();
        return ids.length == 0 ? null : HolderSet.of(ids);
    }

    /**
     * Zero ids are written as an empty slot, one id as a single item, and more as a tag display
     * carrying the holder set.
     */
    private static void writeIngredientDisplay(final PacketWrapper packet, final HolderSet ingredient, final ToIntFunction<String> slotDisplayId) {
        final int[] ids = ingredient.ids();
        if (ids.length == 0) {
            packet.write(Types.VAR_INT, slotDisplayId.applyAsInt("minecraft:empty"));
        } else if (ids.length == 1) {
            packet.write(Types.VAR_INT, slotDisplayId.applyAsInt("minecraft:item"));
            packet.write(Types.VAR_INT, ids[0]);
        } else {
            packet.write(Types.VAR_INT, slotDisplayId.applyAsInt("minecraft:tag"));
            packet.write(Types.HOLDER_SET, ingredient);
        }
    }

    /**
     * Collects the template, base and addition descriptors of all smithing recipes, deduplicated
     * per slot. For each slot it lists the Java ids of the Bedrock items any descriptor accepts.
     */
    Map<String, int[]> smithingPropertySets(final ItemRewriter rewriter) {
        final Map<String, Set<ItemDescriptor>> descriptors = new LinkedHashMap<>();
        for (String key : List.of("minecraft:smithing_template", "minecraft:smithing_base", "minecraft:smithing_addition")) {
            descriptors.put(key, new LinkedHashSet<>());
        }
        for (CraftingDataStorage data : this.recipes) {
            if (data.recipe() instanceof final SmithingRecipe recipe) {
                descriptors.get("minecraft:smithing_template").add(recipe.getTemplate());
                descriptors.get("minecraft:smithing_base").add(recipe.getBaseIngredient());
                descriptors.get("minecraft:smithing_addition").add(recipe.getAdditionIngredient());
            }
        }

        final Map<String, int[]> sets = new LinkedHashMap<>();
        // With no smithing recipes the map is empty and UPDATE_RECIPES writes zero property sets.
        // Otherwise all three keys are written in fixed order, even if one set is empty.
        if (descriptors.values().stream().allMatch(Set::isEmpty)) {
            return sets;
        }

        for (Map.Entry<String, Set<ItemDescriptor>> entry : descriptors.entrySet()) {
            final Set<Integer> javaIds = new LinkedHashSet<>();
            // Each Bedrock item id is tested as a plain stack. A match adds its Java id once, in
            // the order getItems().values() yields them.
            for (int bedrockId : rewriter.getItems().values()) {
                final BedrockItem item = new BedrockItem(bedrockId);
                if (entry.getValue().stream().anyMatch(descriptor -> descriptor.matchesItem(this.user(), item))) {
                    final Item javaItem = rewriter.javaItem(item);
                    if (!javaItem.isEmpty()) {
                        javaIds.add(javaItem.identifier());
                    }
                }
            }
            sets.put(entry.getKey(), javaIds.stream().mapToInt(Integer::intValue).toArray());
        }
        return sets;
    }

    /**
     * Writes one stonecutter recipe: a one-element holder set as input, then the slot display id,
     * then the output item.
     */
    static void writeStonecutterRecipe(final PacketWrapper packet, final int inputId, final int outputDisplayId, final Item output) {
        packet.write(Types.HOLDER_SET, HolderSet.of(new int[]{inputId}));
        packet.write(Types.VAR_INT, outputDisplayId);
        packet.write(VersionedTypes.V26_3.itemTemplate, output);
    }

    private record StonecutterEntry(int inputId, Item output) {
    }

    /**
     * Width and height are 0 for shapeless displays; craftingStationId is the station's Java item
     * id.
     */
    record RecipeDisplay(CraftingDataStorage data, int width, int height, List<HolderSet> ingredients, Item output, RecipeBookStation station, int craftingStationId) {
    }

    /**
     * Bedrock recipe tags shown in the Java recipe book; the number beside each tag is written as
     * the entry's category.
     */
    enum RecipeBookStation {
        CRAFTING_TABLE("crafting_table", 3),
        FURNACE("furnace", 6),
        BLAST_FURNACE("blast_furnace", 8),
        SMOKER("smoker", 9);

        private final String tag;
        private final int category;

        RecipeBookStation(final String tag, final int category) {
            this.tag = tag;
            this.category = category;
        }

        String tag() {
            return this.tag;
        }

        int category() {
            return this.category;
        }

        /**
         * Unknown tags return null, which recipeBookDisplays treats as not shown.
         */
        static RecipeBookStation fromTag(final String tag) {
            for (RecipeBookStation station : values()) {
                if (station.tag.equals(tag)) {
                    return station;
                }
            }
            return null;
        }
    }

    private record OutputRecipe(CraftingDataStorage data, BedrockItem output) {
    }

    /**
     * Index of registered recipes by output key, stamped with the revision and the rewriter
     * instances it was built from.
     */
    private record OutputCatalog(long revision, ItemRewriter items, BlockStateRewriter blocks, Map<RecipeOutputKey, List<OutputRecipe>> outputs) {
    }

    public record CatalogEntry(int id, CraftingDataStorage data, boolean unlocked) {
    }

    /**
     * Immutable view of recipe entries at one revision, with lookup by display id.
     */
    public static final class RecipeCatalog {
        private final CraftingDataTracker owner;
        private final long revision;
        private final List<CatalogEntry> entries;
        private final Map<Integer, CatalogEntry> byId;

        /**
         * Throws when two entries share an id.
         */
        private RecipeCatalog(final CraftingDataTracker owner, final long revision, final List<CatalogEntry> entries) {
            this.owner = owner;
            this.revision = revision;
            this.entries = List.copyOf(entries);
            Map<Integer, CatalogEntry> byId = new HashMap<>();
            for (CatalogEntry entry : entries) {
                if (byId.put(entry.id, entry) != null) {
                    throw new IllegalArgumentException("Ambiguous recipe catalog identity");
                }
            }
            this.byId = Map.copyOf(byId);
        }

        public List<CatalogEntry> entries() {
            return this.entries;
        }

        public long revision() {
            return this.revision;
        }

        /**
         * Current only for the tracker that built it, and only until that tracker's revision
         * moves.
         */
        public boolean current(final CraftingDataTracker tracker) {
            return this.owner == tracker && this.revision == tracker.catalogRevision;
        }

        /**
         * Null when the snapshot is stale, the id is unknown, or the recipe was locked when the
         * snapshot was taken.
         */
        public CraftingDataStorage recipe(final int id) {
            CatalogEntry entry = this.byId.get(id);
            return this.current(this.owner) && entry != null && entry.unlocked ? entry.data : null;
        }
    }

    /**
     * Search state bound to this tracker. Instabuild is captured once at construction and selects
     * substring matching for instabuild players and word-prefix matching otherwise.
     */
    public final class PlayerRecipeSearch {
        private final boolean instabuild;
        private NativeRecipeSearch query;

        private PlayerRecipeSearch(final byte[] query) {
            this.instabuild = CraftingDataTracker.this.isInstabuild();
            this.updateQuery(query);
        }

        public void updateQuery(final String query) {
            this.updateQuery(NbtUtf8.encode(query));
        }

        /**
         * Replaces the compiled query while keeping the mode chosen at construction.
         */
        public void updateQuery(final byte[] query) {
            this.query = new NativeRecipeSearch(query, this.instabuild ? NativeRecipeSearch.Mode.PLAYER_SUBSTRING : NativeRecipeSearch.Mode.PLAYER_WORD_PREFIX);
        }

        public int availability(final BedrockItem output, final BedrockItem selectedOutput, final Container owner, final boolean filtering, final boolean includeCursor) {
            return this.availability(output, selectedOutput, PlayerRecipeContext.forContainer(CraftingDataTracker.this.user(), owner), filtering, includeCursor);
        }

        /**
         * The overloads fill in missing inputs: a container becomes a PlayerRecipeContext, and the
         * item's name and description default to ItemRewriter suppliers. Those suppliers run only
         * if the search reaches the text match.
         */
        public int availability(final BedrockItem output, final BedrockItem selectedOutput, final PlayerRecipeContext owner, final boolean filtering, final boolean includeCursor) {
            return this.availability(output, selectedOutput, owner, filtering, includeCursor, () -> NbtUtf8.encode(
                CraftingDataTracker.this.user().get(ItemRewriter.class).itemSecondaryDescription(output)
            ));
        }

        public int availability(final BedrockItem output, final BedrockItem selectedOutput, final Container owner, final boolean filtering, final boolean includeCursor, final Supplier<byte[]> secondaryDescription) {
            return this.availability(output, selectedOutput, PlayerRecipeContext.forContainer(CraftingDataTracker.this.user(), owner), filtering, includeCursor, secondaryDescription);
        }

        public int availability(final BedrockItem output, final BedrockItem selectedOutput, final PlayerRecipeContext owner, final boolean filtering, final boolean includeCursor, final Supplier<byte[]> secondaryDescription) {
            return this.availability(output, selectedOutput, owner, filtering, includeCursor, () -> NbtUtf8.encode(
                CraftingDataTracker.this.user().get(ItemRewriter.class).itemPrimaryName(output)
            ), secondaryDescription);
        }

        public int availability(final BedrockItem output, final BedrockItem selectedOutput, final Container owner, final boolean filtering, final boolean includeCursor, final Supplier<byte[]> primaryName, final Supplier<byte[]> secondaryDescription) {
            return this.availability(output, selectedOutput, PlayerRecipeContext.forContainer(CraftingDataTracker.this.user(), owner), filtering, includeCursor, primaryName, secondaryDescription);
        }

        public int availability(
            final BedrockItem output,
            final BedrockItem selectedOutput,
            final PlayerRecipeContext owner,
            final boolean filtering,
            final boolean includeCursor,
            final Supplier<byte[]> primaryName,
            final Supplier<byte[]> secondaryDescription
        ) {
            // Outside instabuild, a locked output is hidden outright when recipesUnlock is on and
            // either doLimitedCrafting is on or the query is empty. With a non-empty query and
            // limited crafting off, it still goes through the search.
            if (!this.instabuild && !this.unlocked(output, owner)) {
                final GameRulesStorage rules = CraftingDataTracker.this.user().get(GameRulesStorage.class);
                if (rules != null && Boolean.TRUE.equals(rules.getGameRule("recipesUnlock"))
                    && (Boolean.TRUE.equals(rules.getGameRule("doLimitedCrafting")) || this.query.isEmpty())) {
                    return 3;
                }
            }
            // searchState is 1 for an empty query. A text match gives 0 for an unlocked output
            // outside instabuild and 1 otherwise, and an invalid or unmatched output gives 3.
            final int searchState;
            if (this.query.isEmpty()) {
                searchState = 1;
            } else if (CraftingDataTracker.this.user().get(ItemRewriter.class).isValidRecipeOutput(output)
                && this.query.matches(primaryName, secondaryDescription)) {
                searchState = !this.instabuild && this.unlocked(output, owner) ? 0 : 1;
            } else {
                searchState = 3;
            }
            final int countState = CraftingDataTracker.this.playerRecipeAvailability(output, selectedOutput, owner, filtering, includeCursor);
            // A failed search always wins, and a counted 3 wins while filtering.
            if (searchState == 3 || (countState == 3 && filtering)) {
                return 3;
            }
            // A count of 2, or an unfiltered 3, becomes 2 only in instabuild or when the
            // candidates fit the current grid, and 3 otherwise.
            if (countState == 2 || countState == 3) {
                return this.instabuild || CraftingDataTracker.this.playerRecipeCandidatesFit(output, owner) ? 2 : 3;
            }
            // Either part being 0 gives 0: searchState 1 with countState 0 returns 0, and both 1
            // returns 1.
            return searchState != 0 && countState != 0 ? 1 : 0;
        }

        private boolean unlocked(final BedrockItem output, final PlayerRecipeContext owner) {
            return CraftingDataTracker.this.isPlayerOutputUnlocked(output, owner);
        }
    }

    /**
     * Per-revision cache for player counting: inventories per flag combination and item
     * descriptors per stack instance, tied to the rewriter and registry instances it was built
     * from.
     */
    private static final class PlayerSources {
        private final long revision;
        private final ItemRewriter items;
        private final ItemRegistry itemRegistry;
        private final BlockStateRewriter blocks;
        private final NativeRecipeRegistry registry;
        /**
         * Four slots indexed by the includeCursor and quantityOrder bits computed in
         * playerInventory.
         */
        private final NativeRecipeCounter.Inventory[] inventories = new NativeRecipeCounter.Inventory[4];
        /**
         * Identity-keyed, so equal stacks held in different instances are looked up separately;
         * null results are stored too.
         */
        private final Map<BedrockItem, ItemRecipeDescriptor> descriptors = new IdentityHashMap<>();

        private PlayerSources(final long revision, final ItemRewriter items, final ItemRegistry itemRegistry, final BlockStateRewriter blocks) {
            this.revision = revision;
            this.items = items;
            this.itemRegistry = itemRegistry;
            this.blocks = blocks;
            this.registry = new NativeRecipeRegistry(itemRegistry, blocks);
        }

        /**
         * Stale when the revision differs or any of the three instances has been replaced,
         * including an ItemRewriter that now returns a different item registry.
         */
        private boolean current(final long revision, final ItemRewriter items, final BlockStateRewriter blocks) {
            return this.revision == revision && this.items == items && this.itemRegistry == items.getItemRegistry() && this.blocks == blocks;
        }

        /**
         * A slot's inventory is reused while its sources are equal to the requested ones.
         * Replacing an existing inventory clears the descriptor cache, which all four slots share.
         */
        private NativeRecipeCounter.Inventory inventory(final int slot, final List<NativeRecipeCounter.Source> sources) {
            final NativeRecipeCounter.Inventory retained = this.inventories[slot];
            if (retained != null && retained.sources().equals(sources)) {
                return retained;
            }
            if (retained != null) {
                this.descriptors.clear();
            }
            final NativeRecipeCounter.Inventory inventory = NativeRecipeCounter.Inventory.of(sources, item -> {
                final ItemRecipeDescriptor descriptor = this.descriptor(item);
                return descriptor != null ? descriptor.key().descriptorHash() : 0;
            });
            this.inventories[slot] = inventory;
            return inventory;
        }

        private ItemRecipeDescriptor descriptor(final BedrockItem item) {
            // containsKey distinguishes a cached null from a stack not yet seen.
            if (this.descriptors.containsKey(item)) {
                return this.descriptors.get(item);
            }
            final ItemRecipeDescriptor descriptor = this.items.recipeDescriptor(item);
            this.descriptors.put(item, descriptor);
            return descriptor;
        }
    }

    /**
     * Duplicate key for registration: the same unique id may appear once per recipe tag.
     */
    private record RecipeRegistrationKey(String name, String tag) {
    }

    /**
     * The matched recipe with the amount consumed from each grid slot, zero for untouched slots.
     */
    public record RecipeMatch(CraftingDataStorage data, int[] amounts) {
    }

    /**
     * Each stack is copied on construction and again on every slots() call, so the stored stacks
     * are never handed out or taken in directly.
     */
    public record RecipePreview(CraftingDataStorage recipe, Map<Integer, BedrockItem> slots) {
        public RecipePreview {
            Objects.requireNonNull(recipe);
            Map<Integer, BedrockItem> owned = new HashMap<>();
            slots.forEach((slot, item) -> owned.put(slot, item.copy()));
            slots = Map.copyOf(owned);
        }

        public Map<Integer, BedrockItem> slots() {
            Map<Integer, BedrockItem> copy = new HashMap<>();
            this.slots.forEach((slot, item) -> copy.put(slot, item.copy()));
            return Map.copyOf(copy);
        }
    }

    /**
     * The index is the ingredient's position in the recipe's list, letting callers look up the
     * registered descriptor at that position.
     */
    @FunctionalInterface
    interface IngredientMatcher {
        boolean matches(int index, ItemDescriptor descriptor, BedrockItem item);
    }
}
