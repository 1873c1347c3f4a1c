package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import net.draberia.viabedrock.api.io.NbtUtf8;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;
import net.draberia.viabedrock.api.model.container.NativeRecipeCounter;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeInventoryModel;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.PlayerRecipeContext;
import net.draberia.viabedrock.protocol.model.PlayerRecipeModel;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativePlayerRecipeState;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The native player inventory screen: each opening's recipe book goes to the client as a player
 * inventory message, again after a search or a craft. The client's recipe presses become Bedrock
 * craft requests from the inventory, and each action is answered with its result.
 */
public final class PlayerInventoryPackets {

    /**
     * The channels the client sends player inventory actions on.
     */
    public static final List<String> CHANNELS = List.of(NativePlayerInventoryAction.CHANNEL, NativeBundleAction.CHANNEL);
    /**
     * The slot the crafted stack appears in.
     */
    private static final int CREATED_OUTPUT_SLOT = 50;

    /**
     * Sends the recipe book of the opening, when the client listens for it and has confirmed its UI
     * program: the crafting table recipes whose output the client can show, those matching the
     * search. The recipe state then counts as published.
     */
    public static void present(final UserConnection user, final long opening, final long generation, final long revision, final String query) {
        final int context = ResourcePackStorage.nativeUiContext(user, NativePlayerInventoryMessage.CHANNEL);
        if (context == 0) {
            return;
        }
        final ItemRewriter items = user.get(ItemRewriter.class);
        final CraftingDataTracker crafting = user.get(CraftingDataTracker.class);
        final InventoryContainer inventory = user.get(InventoryTracker.class).getInventoryContainer();
        final List<PlayerInventoryUi.Cell> cells = new ArrayList<>();
        final Map<Integer, Item> previews = new HashMap<>();
        // The book is the search view of the opening's crafting model: each output's state and how
        // many of it the inventory makes.
        final PlayerRecipeModel model = new PlayerRecipeModel(items, crafting,
            PlayerRecipeContext.forPlayerOpening(user, user.get(PlayerInventoryScreenTracker.class), opening), false, false, NbtUtf8.encode(query));
        model.prepare();
        try {
            for (final CraftingDataStorage data : crafting.getCraftingDataList()) {
                final BedrockItem output = output(data);
                final Item preview = output == null ? null : items.javaItem(output);
                if (preview == null || preview.isEmpty() || !matches(items, output, query)) {
                    continue;
                }
                cells.add(new PlayerInventoryUi.Cell(data.networkId(), data.networkId(), -1, 0, model.availability(CreativeInventoryModel.View.SEARCH, output),
                    model.outputCount(output), false, crafting.playerRecipeCandidate(data).requiresCraftingTable(), "", Map.of()));
                previews.put(data.networkId(), preview);
            }
        } finally {
            model.release();
        }
        final PlayerInventoryUi.State state = new PlayerInventoryUi.State(false, false, 0, 0, 0, 0, false, query, "", "", List.of(0, 0, 0, 0),
            cells, "", -1);
        PlayerPackets.send(user, NativePlayerInventoryMessage.CHANNEL, NativePlayerInventoryMessage.TYPE,
            new NativePlayerInventoryMessage(context, Byte.toUnsignedInt(inventory.javaContainerId()), opening, generation, revision, state, previews, Map.of()));
        final NativePlayerRecipeState recipes = user.get(NativePlayerRecipeState.class);
        if (recipes != null) {
            recipes.published(opening);
        }
    }

    /**
     * Keeps the recipe state on the connection while the book can reach the client, that is while
     * it listens for the player inventory messages under a confirmed UI program; only then does a
     * deferred opening wait for its book before it is reported ready.
     */
    public static void refreshRecipeState(final UserConnection user) {
        if (ResourcePackStorage.nativeUiContext(user, NativePlayerInventoryMessage.CHANNEL) == 0) {
            user.remove(NativePlayerRecipeState.class);
        } else if (!user.has(NativePlayerRecipeState.class)) {
            user.put(new NativePlayerRecipeState());
        }
    }

    /**
     * Reads a player inventory or bundle action the client sent on one of {@link #CHANNELS} and
     * answers it; false for any other channel. An action for another opening or inventory than the
     * shown one is refused.
     */
    public static boolean handle(final UserConnection user, final String channel, final PacketWrapper wrapper) {
        if (channel.equals(NativePlayerInventoryAction.CHANNEL)) {
            final NativePlayerInventoryAction action = wrapper.read(NativePlayerInventoryAction.TYPE);
            final boolean shown = shown(user, action.opening(), action.generation());
            boolean accepted = false;
            if (shown && action.kind() == NativePlayerInventoryAction.Kind.SEARCH) {
                accepted = true;
                present(user, action.opening(), action.generation(), action.revision() + 1, action.query() == null ? "" : action.query());
            } else if (shown && action.kind() != NativePlayerInventoryAction.Kind.AUTO_DESTROY) {
                accepted = craft(user, action.target(), action.kind() == NativePlayerInventoryAction.Kind.BULK);
                if (accepted) {
                    present(user, action.opening(), action.generation(), action.revision() + 1, "");
                }
            }
            PlayerPackets.send(user, NativePlayerInventoryResult.CHANNEL, NativePlayerInventoryResult.TYPE,
                new NativePlayerInventoryResult(action.opening(), action.generation(), action.request(), accepted));
        } else if (channel.equals(NativeBundleAction.CHANNEL)) {
            final NativeBundleAction bundle = wrapper.read(NativeBundleAction.TYPE);
            final BiConsumer<Boolean, NativeBundleResult.Sound> answer = (accepted, sound) -> PlayerPackets.send(user, NativeBundleResult.CHANNEL,
                NativeBundleResult.TYPE, new NativeBundleResult(new NativePlayerInventoryResult(bundle.opening(), bundle.generation(), bundle.request(), accepted), sound));
            if (shown(user, bundle.opening(), bundle.generation())) {
                InventoryPackets.bundle(user, bundle.collection(), bundle.index(), bundle.kind(), bundle.selectedCell(), answer);
            } else {
                answer.accept(false, NativeBundleResult.Sound.NONE);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Crafts the recipe with the network id once, or a bulk press as often as the inventory and one
     * output stack allow: one Bedrock request consumes the ingredients from the inventory and places
     * the output into its first empty slot.
     */
    private static boolean craft(final UserConnection user, final int networkId, final boolean bulk) {
        final CraftingDataTracker crafting = user.get(CraftingDataTracker.class);
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final InventoryContainer inventory = tracker.getInventoryContainer();
        final CraftingDataStorage data = crafting.getCraftingDataList().stream().filter(recipe -> recipe.networkId() == networkId).findFirst().orElse(null);
        final BedrockItem output = data == null ? null : output(data);
        int destination = -1;
        for (int slot = 0; slot < inventory.size() && destination < 0; slot++) {
            destination = inventory.getItem(slot).isEmpty() ? slot : -1;
        }
        if (output == null || destination < 0) {
            return false;
        }
        final NativeRecipeCounter.Recipe recipe = crafting.playerRecipeCandidate(data).recipe();
        int times = 1;
        Map<Integer, Integer> consumed = plan(recipe, inventory, times);
        if (consumed == null) {
            return false;
        }
        final int maximum = user.get(ItemRewriter.class).maxStackSize(output);
        while (bulk && (times + 1) * output.amount() <= maximum) {
            final Map<Integer, Integer> more = plan(recipe, inventory, times + 1);
            if (more == null) {
                break;
            }
            consumed = more;
            times++;
        }
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        final int requestId = requests.nextRequestId();
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        actions.add(new ItemStackRequestAction.CraftRecipeAction(networkId, times));
        consumed.forEach((slot, amount) -> actions.add(new ItemStackRequestAction.ConsumeAction(amount,
            inventory.requestSlotInfo(slot, inventory.getItem(slot).netId()))));
        actions.add(new ItemStackRequestAction.PlaceAction(output.amount() * times, new ItemStackRequestSlotInfo(
            new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) CREATED_OUTPUT_SLOT, requestId),
            inventory.requestSlotInfo(destination, 0)));
        requests.send(requestId, actions, 0, List.of(inventory));
        consumed.forEach((slot, amount) -> {
            final BedrockItem item = inventory.getItem(slot);
            final BedrockItem left = item.copy();
            left.setAmount(item.amount() - amount);
            inventory.setItem(slot, left.amount() > 0 ? left : BedrockItem.empty());
        });
        final BedrockItem crafted = output.copy();
        crafted.setAmount(output.amount() * times);
        inventory.setItem(destination, crafted);
        PacketFactory.sendJavaContainerSetContent(user, inventory);
        return true;
    }

    /**
     * The inventory slots and amounts that craft the recipe the given times, or null when the
     * inventory holds too few ingredients.
     */
    private static Map<Integer, Integer> plan(final NativeRecipeCounter.Recipe recipe, final InventoryContainer inventory, final int times) {
        final Map<Integer, Integer> consumed = new LinkedHashMap<>();
        for (int index = 0; index < recipe.ingredientCount(); index++) {
            if (recipe.emptyIngredient(index)) {
                continue;
            }
            int needed = recipe.ingredientAmount(index) * times;
            for (int slot = 0; slot < inventory.size() && needed > 0; slot++) {
                final BedrockItem item = inventory.getItem(slot);
                final int free = item.amount() - consumed.getOrDefault(slot, 0);
                if (item.isEmpty() || free <= 0 || !recipe.matchesIngredient(index, item)) {
                    continue;
                }
                final int taken = Math.min(free, needed);
                consumed.merge(slot, taken, Integer::sum);
                needed -= taken;
            }
            if (needed > 0) {
                return null;
            }
        }
        return consumed;
    }

    /**
     * The shown opening is the screen tracker's, on the inventory generation it acknowledged.
     */
    private static boolean shown(final UserConnection user, final long opening, final long generation) {
        final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);
        return screens != null && screens.ownsPresentation(opening) && screens.acknowledgedContainer(opening) != null
            && user.get(InventoryTracker.class).currentContainerGeneration() == generation;
    }

    /**
     * The first result of a crafting table recipe; null for other recipes.
     */
    private static BedrockItem output(final CraftingDataStorage data) {
        return "crafting_table".equals(data.recipe().getRecipeTag()) ? CraftingDataTracker.firstOutput(data.recipe()) : null;
    }

    /**
     * A search matches a recipe whose output has the text in its name.
     */
    private static boolean matches(final ItemRewriter items, final BedrockItem output, final String query) {
        final String text = query.trim().toLowerCase(Locale.ROOT);
        final String identifier = items.itemIdentifier(output);
        return text.isEmpty() || identifier != null && identifier.substring(identifier.indexOf(':') + 1).replace('_', ' ').contains(text);
    }

    private PlayerInventoryPackets() {
    }

}
