package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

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
import net.draberia.viabedrock.api.model.container.CookingRecipeInputs;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CookingRecipeStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The native furnace, blast furnace and smoker screens: the open furnace's screen with its recipe
 * book goes to the client as a cooking message, again as an update whenever its items or search
 * change, and its cooking progress as progress updates. The client's recipe presses, holds, moves
 * and searches become Bedrock stack requests or a new book, and each is answered with its result.
 * The recipe book preferences the client chose per furnace type shape the books that follow.
 */
public final class CookingPackets {

    /**
     * The channel of the recipe book preferences: var-int furnace type, var-int tab, filtering and
     * var-int layout.
     */
    public static final String PREFERENCES_CHANNEL = "viabedrock:native_furnace_preferences_v1";
    /**
     * The channels the client sends cooking actions and preferences on.
     */
    public static final List<String> CHANNELS = List.of(NativeCookingAction.CHANNEL, NativeCookingHoldAction.CHANNEL,
        NativeCookingSourceAction.CHANNEL, NativeCookingBundleAction.CHANNEL, NativeCookingQuery.CHANNEL, PREFERENCES_CHANNEL);
    /**
     * The window: 3 furnace slots, 27 main inventory and 9 hotbar slots.
     */
    private static final int WINDOW_SLOTS = CookingUi.CONTAINER_SLOTS + 36;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_SET_DATA, null, wrapper -> {
            wrapper.cancel();
            final byte containerId = wrapper.read(Types.BYTE);
            final int property = wrapper.read(BedrockTypes.VAR_INT);
            final int value = wrapper.read(BedrockTypes.VAR_INT);
            final UserConnection user = wrapper.user();
            // Progress belongs to the screen last presented, so none goes out before the first one.
            if (user.get(InventoryTracker.class).getCurrentContainer() instanceof final FurnaceContainer furnace && furnace.containerId() == containerId
                && furnace.setData(property, value) && furnace.updateSequence() > 0) {
                PlayerPackets.send(user, NativeCookingProgress.CHANNEL, NativeCookingProgress.TYPE, new NativeCookingProgress(menuId(furnace),
                    sequence(user), furnace.updateSequence(), furnace.nextDataRevision(), furnace.progress()));
            }
        });
    }

    /**
     * Sends the open furnace's screen as its next update, when the client listens for it and has
     * confirmed its UI program. The book holds the station's recipes whose output the client can
     * show; those matching the search are visible.
     */
    public static void present(final UserConnection user, final FurnaceContainer furnace) {
        final int context = ResourcePackStorage.nativeUiContext(user, NativeCookingMessage.CHANNEL);
        if (context == 0) {
            return;
        }
        final ItemRewriter items = user.get(ItemRewriter.class);
        final List<CookingRecipeStorage.Recipe> recipes = user.get(CookingRecipeStorage.class).recipes();
        final Preferences preferences = user.get(Preferences.class);
        final FurnaceOptions options = preferences == null ? null : preferences.byType().get(furnaceType(furnace));
        final boolean filtering = options != null && options.filtering();
        final List<CookingUi.Recipe> catalog = new ArrayList<>();
        final List<Integer> visible = new ArrayList<>();
        final Map<Integer, Item> previews = new HashMap<>();
        for (int id = 0; id < recipes.size(); id++) {
            final CookingRecipeStorage.Recipe recipe = recipes.get(id);
            final Item preview = items.javaItem(recipe.output());
            if (!recipe.tag().equals(furnace.recipeTag()) || preview.isEmpty()) {
                continue;
            }
            // 0 craftable, 2 missing its ingredient.
            catalog.add(new CookingUi.Recipe(id, id, 0, true, items.itemIdentifier(recipe.output()), furnace.hasInput(recipe.input()) ? 0 : 2, Map.of()));
            previews.put(id, preview);
            // Filtering shows only the recipes the furnace can cook now.
            if (matches(user, recipe, furnace.query()) && (!filtering || furnace.hasInput(recipe.input()))) {
                visible.add(id);
            }
        }
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        for (int slot = 0; slot < WINDOW_SLOTS; slot++) {
            slots.add(new ContainerUi.Slot(slot, Map.<String, JsonElement>of()));
        }
        final CookingUi.Book book = new CookingUi.Book(options == null ? 0 : options.layout(), false, options == null ? 0 : options.leftTab(), filtering,
            0, 0, 0, "", furnace.query(), new CookingUi.Selection("", -1), catalog, visible);
        final CookingUi.MenuView view = new CookingUi.MenuView(menuId(furnace), furnace.family(), furnace.title().asUnformattedString(), slots,
            Map.of(), furnace.progress(), book);
        PlayerPackets.send(user, NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE,
            new NativeCookingMessage(context, menuId(furnace), sequence(user), furnace.nextUpdate(), view, previews));
    }

    /**
     * A search matches a recipe whose output or one of whose inputs has the text in its name.
     */
    private static boolean matches(final UserConnection user, final CookingRecipeStorage.Recipe recipe, final String query) {
        final String text = query.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return true;
        }
        final ItemRewriter items = user.get(ItemRewriter.class);
        final List<BedrockItem> named = new ArrayList<>(CookingRecipeInputs.expand(user, recipe.input()));
        named.add(recipe.output());
        for (final BedrockItem item : named) {
            final String identifier = items.itemIdentifier(item);
            if (identifier != null && identifier.substring(identifier.indexOf(':') + 1).replace('_', ' ').contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a cooking action the client sent on one of {@link #CHANNELS} and answers it; false for
     * any other channel. An action for another menu or opening than the open furnace's is refused.
     */
    public static boolean handle(final UserConnection user, final String channel, final PacketWrapper wrapper) {
        if (channel.equals(NativeCookingAction.CHANNEL)) {
            final NativeCookingAction action = wrapper.read(NativeCookingAction.TYPE);
            final FurnaceContainer furnace = furnace(user, action.menuId(), action.sequence());
            final List<CookingRecipeStorage.Recipe> recipes = user.get(CookingRecipeStorage.class).recipes();
            final CookingRecipeStorage.Recipe recipe = action.recipe() >= 0 && action.recipe() < recipes.size() ? recipes.get(action.recipe()) : null;
            // A press puts one input into the furnace, a secondary press a stack, and a press held
            // down (phase 1) one more; its release (phase 2) changes nothing.
            final boolean accepted = furnace != null && recipe != null && recipe.tag().equals(furnace.recipeTag())
                && action.mode() != NativeCookingAction.Mode.TERTIARY
                && (action.phase() == 2 || changed(user, furnace, furnace.insertInput(recipe.input(), action.phase() == 0 && action.mode() == NativeCookingAction.Mode.SECONDARY)));
            PlayerPackets.send(user, NativeCookingActionResult.CHANNEL, NativeCookingActionResult.TYPE,
                new NativeCookingActionResult(action.menuId(), action.sequence(), action.request(), accepted));
        } else if (channel.equals(NativeCookingHoldAction.CHANNEL)) {
            final NativeCookingHoldAction hold = wrapper.read(NativeCookingHoldAction.TYPE);
            final FurnaceContainer furnace = furnace(user, hold.menuId(), hold.sequence());
            final boolean accepted = furnace != null && switch (hold.phase()) {
                case START -> furnace.hold(hold.slot());
                case UPDATE -> true;
                case RELEASE -> changed(user, furnace, furnace.release(hold.quantity(), false));
                case CANCEL -> furnace.release(0, true);
            };
            PlayerPackets.send(user, NativeCookingHoldResult.CHANNEL, NativeCookingHoldResult.TYPE,
                new NativeCookingHoldResult(hold.menuId(), hold.sequence(), hold.request(), accepted));
        } else if (channel.equals(NativeCookingSourceAction.CHANNEL)) {
            final NativeCookingSourceAction source = wrapper.read(NativeCookingSourceAction.TYPE);
            final FurnaceContainer furnace = furnace(user, source.menuId(), source.sequence());
            final boolean accepted = furnace != null && changed(user, furnace, furnace.move(source.sourceSlot(), source.destinationSlot(),
                source.quantity(), source.kind() == NativeCookingSourceAction.Kind.SWAP));
            PlayerPackets.send(user, NativeCookingSourceResult.CHANNEL, NativeCookingSourceResult.TYPE,
                new NativeCookingSourceResult(source.menuId(), source.sequence(), source.request(), accepted));
        } else if (channel.equals(NativeCookingBundleAction.CHANNEL)) {
            // Bundles move items of the player's inventory and cursor only.
            final NativeCookingBundleAction bundle = wrapper.read(NativeCookingBundleAction.TYPE);
            final BiConsumer<Boolean, NativeBundleResult.Sound> answer = (accepted, sound) -> PlayerPackets.send(user, NativeCookingBundleResult.CHANNEL,
                NativeCookingBundleResult.TYPE, new NativeCookingBundleResult(bundle.menuId(), bundle.sequence(), bundle.request(), accepted, sound));
            if (furnace(user, bundle.menuId(), bundle.sequence()) != null) {
                InventoryPackets.bundle(user, bundle.collection(), bundle.index(), bundle.kind(), bundle.selectedCell(), answer);
            } else {
                answer.accept(false, NativeBundleResult.Sound.NONE);
            }
        } else if (channel.equals(NativeCookingQuery.CHANNEL)) {
            final NativeCookingQuery query = wrapper.read(NativeCookingQuery.TYPE);
            final FurnaceContainer furnace = furnace(user, query.menuId(), query.sequence());
            if (furnace != null) {
                furnace.setQuery(query.query());
            }
            PlayerPackets.send(user, NativeCookingQueryResult.CHANNEL, NativeCookingQueryResult.TYPE,
                new NativeCookingQueryResult(query.menuId(), query.sequence(), query.request(), furnace != null));
            if (furnace != null) {
                present(user, furnace);
            }
        } else if (channel.equals(PREFERENCES_CHANNEL)) {
            final FurnaceOptions options = new FurnaceOptions(wrapper.read(Types.VAR_INT), wrapper.read(Types.VAR_INT), wrapper.read(Types.BOOLEAN),
                wrapper.read(Types.VAR_INT));
            // Only the tabs and layouts a book can show are kept.
            if (options.leftTab() < 0 || options.leftTab() > 3 || options.layout() < 0 || options.layout() > 3) {
                return true;
            }
            Preferences preferences = user.get(Preferences.class);
            if (preferences == null) {
                preferences = new Preferences(new HashMap<>());
                user.put(preferences);
            }
            preferences.byType().put(options.furnaceType(), options);
            if (user.get(InventoryTracker.class).getCurrentContainer() instanceof final FurnaceContainer furnace && furnaceType(furnace) == options.furnaceType()) {
                present(user, furnace);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 1 furnace, 2 blast furnace, 3 smoker.
     */
    private static int furnaceType(final FurnaceContainer furnace) {
        return furnace.family().ordinal() + 1;
    }

    /**
     * After a change the client did not make itself, the furnace window and the inventory are sent
     * again and the screen is updated; returns whether there was a change.
     */
    private static boolean changed(final UserConnection user, final FurnaceContainer furnace, final boolean changed) {
        if (changed) {
            PacketFactory.sendJavaContainerSetContent(user, furnace);
            PacketFactory.sendJavaContainerSetContent(user, user.get(InventoryTracker.class).getInventoryContainer());
            present(user, furnace);
        }
        return changed;
    }

    private static FurnaceContainer furnace(final UserConnection user, final int menuId, final long sequence) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        return inventory.getCurrentContainer() instanceof final FurnaceContainer furnace && menuId(furnace) == menuId
            && inventory.currentContainerGeneration() == sequence ? furnace : null;
    }

    private static int menuId(final FurnaceContainer furnace) {
        return Byte.toUnsignedInt(furnace.javaContainerId());
    }

    /**
     * Each opening is a new presentation.
     */
    private static long sequence(final UserConnection user) {
        return user.get(InventoryTracker.class).currentContainerGeneration();
    }

    /**
     * The recipe book preferences the client chose, by furnace type.
     */
    record Preferences(Map<Integer, FurnaceOptions> byType) implements StorableObject {
    }

    private CookingPackets() {
    }

}
