/*
 * Keeps the client-side view of a server-driven player inventory screen: the latest message, its
 * UI state, copied item previews and crafting ghost previews, and at most one request in flight,
 * either an inventory action or a bundle action. The constructor and update pass messages through
 * replace, which checks the previews and bumps revision when anything shown has changed. send,
 * bundle and the search queue build numbered requests, and the result methods later match the
 * answers against them. resolve merges previews into cells and ghost items into empty crafting
 * slots, runs the UI program, then walks the scene to collect visible items and button actions. A
 * small shared cache gives new instances their starting window bindings.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;
import net.draberia.viabedrock.api.resourcepack.ui.UiBindings;
import net.draberia.viabedrock.protocol.model.InventoryOptions;

final class NativePlayerPresentation implements NativeInventoryPresentation {
    /**
     * Access-ordered map whose removeEldestEntry drops the least recently used entry once more
     * than 8 exist, so it works as an 8-entry LRU cache. Every instance shares it, which is why
     * each read and write holds its lock.
     */
    private static final Map<Seed, Map<String, UiBindings.Window>> SEEDS = new LinkedHashMap<>(8, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Seed, Map<String, UiBindings.Window>> eldest) {
            return size() > 8;
        }
    };
    private final LongSupplier clock;
    /**
     * Becomes true the first time windows() receives bindings equal to the current ones. After
     * that this instance stops writing to SEEDS.
     */
    private boolean seeded;
    private NativePlayerInventoryMessage message;
    private PlayerInventoryUi program;
    private PlayerInventoryUi.State state;
    private Map<Integer, ItemStack> previews;
    private Map<Integer, ItemStack> craftingPreview;
    private Map<String, UiBindings.Window> windows = Map.of();
    /**
     * Counts changes to what is shown. It is exposed together with help.revision() through
     * revision().
     */
    private long revision;
    /**
     * Last request number used. Inventory and bundle actions share it, so their requests keep
     * rising together. Math.incrementExact throws instead of wrapping on overflow.
     */
    private long sequence;
    /**
     * send and bundle both require idle(), so at most one of pending and pendingBundle is non-null
     * at a time.
     */
    private NativePlayerInventoryAction pending;
    private NativeBundleAction pendingBundle;
    private long sentAt;
    /**
     * Search text waiting to be sent once no request is outstanding.
     */
    private String queuedQuery;
    private boolean retired;
    private String selectedCollection = "";
    /**
     * An empty collection with index -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private long selectionRevision;
    private boolean helpCreative;
    /**
     * The lambda reads program and helpCreative when a topic is requested, not when the field is
     * created.
     */
    private final NativeInventoryHelp help = new NativeInventoryHelp(topic -> program.help(helpCreative, topic));

    NativePlayerPresentation(NativePlayerInventoryMessage message, Map<Integer, ItemStack> previews, Map<Integer, ItemStack> craftingPreview, LongSupplier clock) {
        this.clock = clock;
        // replace must run first because seed() reads message and state. Since this.message is
        // still null, the program is always built here.
        replace(message, message.state(), previews, craftingPreview);
        synchronized (SEEDS) {
            windows = SEEDS.getOrDefault(seed(), Map.of());
        }
    }

    private record Seed(int context, boolean workbench, int layout) {}

    private Seed seed() {
        return new Seed(message.context(), state.workbench(), state.effectiveLayout());
    }

    private void replace(NativePlayerInventoryMessage message, PlayerInventoryUi.State state, Map<Integer, ItemStack> previews, Map<Integer, ItemStack> craftingPreview) {
        // Both preview maps must cover exactly the message's keys and hold no empty stacks. These
        // checks throw before any field is assigned.
        if (!previews.keySet().equals(message.items().keySet()) || previews.values().stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("Player previews differ from the retained collection");
        }
        final Map<Integer, ItemStack> owned = new HashMap<>();
        // Stores copies, so later changes to the caller's stacks do not reach the stored previews.
        previews.forEach((id, item) -> owned.put(id, item.copy()));
        if (!craftingPreview.keySet().equals(message.craftingPreview().keySet()) || craftingPreview.values().stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("Crafting previews differ from the retained recipe");
        }
        final Map<Integer, ItemStack> ghosts = new HashMap<>();
        craftingPreview.forEach((slot, item) -> ghosts.put(slot, item.copy()));
        // The UI program is rebuilt only when the context or the workbench flag changes. The first
        // call always rebuilds, because this.message is null then.
        boolean sameProgram = this.message != null && this.message.context() == message.context()
                && this.state != null && this.state.workbench() == state.workbench();
        if (!sameProgram) {
            final JsonUiProgram context = BedrockUiContext.program(message.context());
            if (context == null) {
                throw new IllegalArgumentException("Player inventory belongs to another UI program");
            }
            program = message.ui(context);
        }
        // Revision is left alone only if the program, the state and every stack match. For
        // example, a message re-sent with an identical state and identical stacks does not bump
        // it.
        final boolean unchanged = sameProgram && this.state.equals(state)
                && sameStacks(this.previews, owned) && sameStacks(this.craftingPreview, ghosts);
        // When the cell list changes, a stored selection index could point at a different cell, so
        // the selection is cleared.
        if (this.message != null && !this.state.cells().equals(state.cells())) {
            select("", -1);
        }
        this.message = message;
        this.state = state;
        this.previews = Map.copyOf(owned);
        this.craftingPreview = Map.copyOf(ghosts);
        if (!unchanged) revision++;
    }

    /**
     * The size check together with a lookup of each key makes sure the key sets are equal. Stacks
     * are then compared with ItemStack.matches.
     */
    private static boolean sameStacks(Map<Integer, ItemStack> first, Map<Integer, ItemStack> second) {
        if (first.size() != second.size()) return false;
        for (Map.Entry<Integer, ItemStack> entry : first.entrySet()) {
            final ItemStack other = second.get(entry.getKey());
            if (other == null || !ItemStack.matches(entry.getValue(), other)) return false;
        }
        return true;
    }

    boolean update(NativePlayerInventoryMessage message, Map<Integer, ItemStack> previews, Map<Integer, ItemStack> craftingPreview) {
        // Accepts only a newer revision for the same menu and opening. A current generation of 0
        // accepts any generation. For example, if the current revision is 5, an incoming revision
        // of 5 is rejected.
        if (retired || message.menuId() != this.message.menuId() || message.opening() != this.message.opening()
                || message.revision() <= this.message.revision() || this.message.generation() != 0
                && message.generation() != this.message.generation()) {
            return false;
        }
        final PlayerInventoryUi.State state = message.state();
        // A change of the workbench flag would need a different program, so this path refuses it.
        if (state.workbench() != this.state.workbench()) return false;
        replace(message, state, previews, craftingPreview);
        return true;
    }

    NativePlayerInventoryMessage message() { return message; }
    PlayerInventoryUi.State state() { return state; }

    boolean idle() { return !retired && pending == null && pendingBundle == null; }
    /**
     * True once a request has been outstanding for at least 10_000_000_000 clock units.
     */
    boolean expired() { return (pending != null || pendingBundle != null) && clock.getAsLong() - sentAt >= 10_000_000_000L; }
    /**
     * Dropping the outstanding requests makes later results return false.
     */
    void retire() {
        retired = true;
        pending = null;
        pendingBundle = null;
        queuedQuery = null;
    }

    String query() {
        // Order of precedence: the queued text, then the text of an outstanding search, then the
        // server's query. The field shows the newest intent.
        return queuedQuery != null ? queuedQuery
                : pending != null && pending.kind() == NativePlayerInventoryAction.Kind.SEARCH ? pending.query()
                : state.query();
    }
    /**
     * Returns true only when the bindings differ. Once the bindings arrive unchanged, they are
     * cached under this seed one time, so later instances with the same seed start from them.
     */
    boolean windows(Map<String, UiBindings.Window> windows) {
        final Map<String, UiBindings.Window> replacement = Map.copyOf(windows);
        if (this.windows.equals(replacement)) {
            if (!seeded) {
                synchronized (SEEDS) {
                    SEEDS.put(seed(), replacement);
                }
            }
            seeded = true;
            return false;
        }
        this.windows = replacement;
        return true;
    }

    boolean helping() { return help.active(); }
    NativeInventoryHelp help() { return help; }

    void openHelp() {
        if (retired || helping()) return;
        // Records the creative flag at opening, so help topics keep that mode even if the state
        // changes later.
        helpCreative = state.creative();
        help.open(helpCreative ? 47 : 5);
    }

    boolean closeHelp() { return help.close(); }
    void helpTopic(int index) { if (!retired) help.select(index); }

    /**
     * Returns false if this selection is already current. Every real change bumps
     * selectionRevision.
     */
    boolean select(String collection, int index) {
        if (selectedCollection.equals(collection) && selectedIndex == index) return false;
        selectedCollection = collection;
        selectedIndex = index;
        selectionRevision++;
        return true;
    }

    long selectionRevision() { return selectionRevision; }
    boolean selectedCell(NativeUiScene.Node node) {
        // A node matches when its collection_index and collection attributes equal the current
        // selection. Index -1 never matches.
        return selectedIndex >= 0 && node.number("collection_index", -1) == selectedIndex
                && selectedCollection.equals(node.string("collection", ""));
    }
    boolean deselect(String collection, int index) {
        // Clears the selection only if the given cell is the one selected.
        return selectedCollection.equals(collection) && selectedIndex == index && select("", -1);
    }

    void query(String value, Consumer<NativePlayerInventoryAction> sender) {
        if (retired) return;
        // Bumps revision because resolve shows query(), so the change is visible before the server
        // replies.
        if (!value.equals(query())) revision++;
        queuedQuery = value;
        flush(sender);
    }

    void flush(Consumer<NativePlayerInventoryAction> sender) {
        // Only runs while idle. Text equal to the server's query is dropped without sending, for
        // example typing a letter and deleting it again while a request is outstanding.
        if (!idle() || queuedQuery == null) return;
        final String query = queuedQuery;
        queuedQuery = null;
        if (!query.equals(state.query())) {
            send(NativePlayerInventoryAction.Kind.SEARCH, -1, query, null, sender);
        }
    }

    /**
     * Stamps the action with the current message's identity and the next request number. Returns
     * false while another request is outstanding.
     */
    boolean send(NativePlayerInventoryAction.Kind kind, int target, String query, InventoryOptions options, Consumer<NativePlayerInventoryAction> sender) {
        if (!idle()) return false;
        final NativePlayerInventoryMessage message = this.message;
        final NativePlayerInventoryAction action = new NativePlayerInventoryAction(
                message.menuId(), message.opening(), message.generation(), message.revision(),
                sequence = Math.incrementExact(sequence), kind, target, query, options
        );
        pending = action;
        sentAt = clock.getAsLong();
        sender.accept(action);
        return true;
    }

    boolean result(NativePlayerInventoryResult result) {
        if (retired || pending == null && pendingBundle == null) {
            return false;
        }
        final long opening = pendingBundle == null ? pending.opening() : pendingBundle.opening();
        final long generation = pendingBundle == null ? pending.generation() : pendingBundle.generation();
        final long request = pendingBundle == null ? pending.request() : pendingBundle.request();
        // The answer must match the outstanding request's opening, generation and request number,
        // so stale or foreign answers are ignored.
        if (result.opening() != opening || result.generation() != generation
                || result.request() != request) {
            return false;
        }
        // A rejected search is queued again for the next flush, unless newer text is already
        // waiting.
        if (!result.accepted() && pending != null && pending.kind() == NativePlayerInventoryAction.Kind.SEARCH && queuedQuery == null) {
            queuedQuery = pending.query();
        }
        pending = null;
        pendingBundle = null;
        // The outcome changes what is shown, so revision goes up whether or not the request was
        // accepted.
        revision++;
        return true;
    }

    boolean result(NativeBundleResult result, Consumer<NativeBundleResult.Sound> sounds) {
        if (pendingBundle == null) return false;
        // A sound other than NONE must fit the action: a SECONDARY bundle action pairs only with
        // REMOVE_ONE, and any other kind pairs only with a different sound.
        if (result.sound() != NativeBundleResult.Sound.NONE && ((pendingBundle.kind() == NativeBundleAction.Kind.SECONDARY) != (result.sound() == NativeBundleResult.Sound.REMOVE_ONE))) {
            return false;
        }
        // Matching is left to the inventory result, so a sound plays only for an answer that
        // matches.
        if (!result(result.result())) return false;
        if (result.sound() != NativeBundleResult.Sound.NONE) sounds.accept(result.sound());
        return true;
    }

    boolean bundle(String collection, int index, NativeBundleAction.Kind kind, int tooltipMode, Consumer<NativeBundleAction> sender) {
        return bundle(collection, index, kind, tooltipMode, -1, sender);
    }

    boolean bundle(String collection, int index, NativeBundleAction.Kind kind, int tooltipMode, int selectedCell, Consumer<NativeBundleAction> sender) {
        // Bundle actions are only possible once the message has a positive generation.
        if (!idle() || message.generation() <= 0) return false;
        final NativePlayerInventoryMessage message = this.message;
        final NativeBundleAction action = new NativeBundleAction(
                message.menuId(), message.opening(), message.generation(), message.revision(),
                Math.incrementExact(sequence), collection, index, kind, tooltipMode, selectedCell
        );
        // sequence moves to the request number stored in the action, keeping the counter shared
        // with send.
        sequence = action.request();
        pendingBundle = action;
        sentAt = clock.getAsLong();
        sender.accept(action);
        return true;
    }

    @Override
    public long revision() { return revision + help.revision(); }
    @Override
    public Frame resolve(int menuId, String title, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor, Boolean showTags, BundleTooltipUi.View tooltip) {
        if (menuId != message.menuId() || retired) throw new IllegalArgumentException("Retired player menu");
        if (helping()) return new Frame(help.resolve(), 46, Map.of(), Map.of());
        final PlayerInventoryUi.State source = state;
        final List<PlayerInventoryUi.Cell> cells = source.cells().stream().map(cell -> {
            // The item's values are laid down first, so the cell's own presentation entries
            // override them.
            final Map<String, JsonElement> values = new HashMap<>(NativeInventoryItemPresentation.values(previews.get(cell.id()), false, showTags));
            values.putAll(cell.presentation());
            return new PlayerInventoryUi.Cell(cell.id(), cell.sourceId(), cell.groupIndex(), cell.modifier(), cell.availability(), cell.quantity(), cell.disabled(), cell.needsTable(), cell.groupName(), values);
        }).toList();
        // The state is rebuilt with query(), so queued or outstanding search text shows right
        // away.
        final PlayerInventoryUi.State state = new PlayerInventoryUi.State(source.workbench(), source.creative(), source.inventoryLayout(), source.craftingLayout(), source.leftTab(), source.rightTab(), source.filtering(), query(), source.tabLabel(), source.craftingLabel(), source.categoryCounts(), cells, "", -2);
        final Map<Integer, ItemStack> ghosts = new HashMap<>();
        final List<ContainerUi.Slot> displayedSlots = slots.stream().map(slot -> {
            final ItemStack ghost = craftingPreview.get(slot.javaSlot());
            // A ghost is drawn only in a slot whose stack count is 0, so real items are never
            // covered. Each slot that gets a ghost is recorded for the frame.
            if (ghost == null || slot.presentation().get("#inventory_stack_count").getAsInt() != 0) {
                return slot;
            }
            final Map<String, JsonElement> values = new HashMap<>(slot.presentation());
            values.putAll(NativeInventoryItemPresentation.values(ghost, false, showTags));
            values.put("#container_item_background", new JsonPrimitive(3));
            ghosts.put(slot.javaSlot(), ghost);
            return new ContainerUi.Slot(slot.javaSlot(), values);
        }).toList();
        final JsonObject scene = program.resolve(new PlayerInventoryUi.MenuView(menuId, state, displayedSlots, cursor), windows, tooltip);
        final Map<Integer, Set<String>> actions = new HashMap<>();
        final Map<Integer, ItemStack> visible = new HashMap<>();
        scope(scene.getAsJsonObject("root"), actions, visible);
        return new Frame(scene, 46, visible, actions, ghosts);
    }

    private void scope(JsonObject node, Map<Integer, Set<String>> actions, Map<Integer, ItemStack> visible) {
        // Walks the scene depth-first. Every recipe_id must have a preview, or the scene refers to
        // a cell this message does not hold.
        if (node.has("recipe_id")) {
            final int id = node.get("recipe_id").getAsInt();
            final ItemStack item = previews.get(id);
            if (item == null) throw new IllegalArgumentException("Unknown player cell");
            visible.put(id, item);
        }
        if (node.has("recipe_actions")) {
            // Reads recipe_id from the same node and collects each action's to_button_id into that
            // cell's set.
            final int id = node.get("recipe_id").getAsInt();
            final Set<String> values = actions.computeIfAbsent(id, ignored -> new HashSet<>());
            for (JsonElement action : node.getAsJsonArray("recipe_actions")) values.add(action.getAsJsonObject().get("to_button_id").getAsString());
        }
        if (node.has("children")) {
            for (JsonElement child : node.getAsJsonArray("children")) scope(child.getAsJsonObject(), actions, visible);
        }
    }
}
