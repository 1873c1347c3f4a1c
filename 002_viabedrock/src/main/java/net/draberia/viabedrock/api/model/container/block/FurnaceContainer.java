package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * Furnace, blast furnace or smoker with Bedrock slots 0 (ingredient), 1 (fuel) and 2 (output),
 * which are also its Java slots. It keeps the cooking progress the server sets, the search text of
 * its recipe book and the numbering of the native screen's updates.
 */
public final class FurnaceContainer extends Container {

    /**
     * Bedrock container data: the ticks the item has cooked, the burn ticks left and the burn
     * ticks of the fuel.
     */
    private static final int TICK_COUNT = 0;
    private static final int LIT_TIME = 1;
    private static final int LIT_DURATION = 2;

    private final CookingUi.Family family;
    private int litTime;
    private int litDuration;
    private int cookTime;
    private String query = "";
    private int heldSlot = -1;
    private long updateSequence;
    private long dataRevision;

    public FurnaceContainer(final UserConnection user, final byte containerId, final ContainerType type, final TextComponent title,
                            final BlockPosition position) {
        super(user, containerId, type, title, position, 3, tag(type), "lit_" + tag(type));
        this.family = type == ContainerType.BLAST_FURNACE ? CookingUi.Family.BLAST_FURNACE
            : type == ContainerType.SMOKER ? CookingUi.Family.SMOKER : CookingUi.Family.FURNACE;
    }

    /**
     * The block tag of the station, which is also the tag of the recipes it cooks.
     */
    private static String tag(final ContainerType type) {
        return type == ContainerType.BLAST_FURNACE ? "blast_furnace" : type == ContainerType.SMOKER ? "smoker" : "furnace";
    }

    public CookingUi.Family family() {
        return this.family;
    }

    public String recipeTag() {
        return tag(this.type);
    }

    @Override
    public FullContainerName getFullContainerName(final int bedrockSlot) {
        final ContainerEnumName name = switch (bedrockSlot) {
            case 1 -> ContainerEnumName.FurnaceFuelContainer;
            case 2 -> ContainerEnumName.FurnaceResultContainer;
            default -> this.family == CookingUi.Family.BLAST_FURNACE ? ContainerEnumName.BlastFurnaceIngredientContainer
                : this.family == CookingUi.Family.SMOKER ? ContainerEnumName.SmokerIngredientContainer : ContainerEnumName.FurnaceIngredientContainer;
        };
        return new FullContainerName(name, null);
    }

    /**
     * Takes one value of container data; false for a property the progress does not show.
     */
    public boolean setData(final int property, final int value) {
        switch (property) {
            case TICK_COUNT -> this.cookTime = Math.max(0, value);
            case LIT_TIME -> this.litTime = Math.max(0, value);
            case LIT_DURATION -> this.litDuration = Math.max(0, value);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * A blast furnace and a smoker cook in half the ticks of a furnace.
     */
    public CookingUi.Progress progress() {
        return new CookingUi.Progress(this.litTime, this.litDuration, this.cookTime, this.family == CookingUi.Family.FURNACE ? 200 : 100);
    }

    public String query() {
        return this.query;
    }

    public void setQuery(final String query) {
        this.query = query;
    }

    /**
     * The number of the next update of the native screen, which restarts the data revisions.
     */
    public long nextUpdate() {
        this.dataRevision = 0;
        return ++this.updateSequence;
    }

    public long updateSequence() {
        return this.updateSequence;
    }

    public long nextDataRevision() {
        return ++this.dataRevision;
    }

    /**
     * Whether the player inventory holds an item the input accepts that the ingredient slot can
     * take.
     */
    public boolean hasInput(final ItemDescriptor input) {
        return this.inputSlot(input) >= 0;
    }

    /**
     * Puts one item the input accepts (all of the stack, as far as there is room, when all is set)
     * from the player inventory into the ingredient slot; false when there is none.
     */
    public boolean insertInput(final ItemDescriptor input, final boolean all) {
        final int slot = this.inputSlot(input);
        if (slot < 0) {
            return false;
        }
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        final BedrockItem item = inventory.getItem(slot);
        final int room = this.user.get(ItemRewriter.class).maxStackSize(item) - this.getItem(0).amount();
        return this.move(new SlotRef(inventory, slot), new SlotRef(this, 0), all ? Math.min(room, item.amount()) : 1, false);
    }

    private int inputSlot(final ItemDescriptor input) {
        final BedrockItem ingredient = this.getItem(0);
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        for (int slot = 0; slot < InventoryContainer.SIZE; slot++) {
            final BedrockItem item = inventory.getItem(slot);
            if (!item.isEmpty() && input.matchesItem(this.user, item) && (ingredient.isEmpty() || !ingredient.isDifferent(item))) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Moves quantity items between two slots of the window (furnace slots, then main inventory and
     * hotbar), onto what is there, or swaps the two stacks; false when the move cannot be made.
     */
    public boolean move(final int sourceSlot, final int destinationSlot, final int quantity, final boolean swap) {
        final SlotRef source = this.slotRef((short) sourceSlot);
        final SlotRef destination = this.slotRef((short) destinationSlot);
        if (source == null || destination == null || sourceSlot == destinationSlot) {
            return false;
        }
        if (!swap) {
            return this.move(source, destination, quantity, false);
        }
        final BedrockItem item = source.container().getItem(source.bedrockSlot());
        final BedrockItem other = destination.container().getItem(destination.bedrockSlot());
        if (item.isEmpty() && other.isEmpty()) {
            return false;
        }
        this.request(0, List.of(new ItemStackRequestAction.SwapAction(this.info(source), this.info(destination))), this.touched(source, destination));
        source.container().setItem(source.bedrockSlot(), other);
        destination.container().setItem(destination.bedrockSlot(), item);
        return true;
    }

    /**
     * Starts a hold on a window slot that has items; false for an empty or unknown slot.
     */
    public boolean hold(final int slot) {
        final SlotRef held = this.slotRef((short) slot);
        this.heldSlot = held == null || held.container().getItem(held.bedrockSlot()).isEmpty() ? -1 : slot;
        return this.heldSlot >= 0;
    }

    /**
     * Ends the hold, taking quantity items of the held slot onto the cursor unless cancelled.
     */
    public boolean release(final int quantity, final boolean cancelled) {
        final SlotRef source = this.heldSlot < 0 ? null : this.slotRef((short) this.heldSlot);
        this.heldSlot = -1;
        return cancelled || source != null && this.move(source, new SlotRef(this.user.get(InventoryTracker.class).getHudContainer(), 0), quantity, true);
    }

    private boolean move(final SlotRef source, final SlotRef destination, final int quantity, final boolean take) {
        final BedrockItem item = source.container().getItem(source.bedrockSlot());
        final BedrockItem target = destination.container().getItem(destination.bedrockSlot());
        if (item.isEmpty() || quantity < 1 || quantity > item.amount() || !target.isEmpty() && target.isDifferent(item)
            || target.amount() + quantity > this.user.get(ItemRewriter.class).maxStackSize(item)) {
            return false;
        }
        final ItemStackRequestAction action = take
            ? new ItemStackRequestAction.TakeAction(quantity, this.info(source), this.info(destination))
            : new ItemStackRequestAction.PlaceAction(quantity, this.info(source), this.info(destination));
        this.request(0, List.of(action), this.touched(source, destination));
        final BedrockItem moved = target.isEmpty() ? item.copy() : target.copy();
        moved.setAmount(target.amount() + quantity);
        source.container().setItem(source.bedrockSlot(), itemAfterRemovingAmount(item, quantity));
        destination.container().setItem(destination.bedrockSlot(), moved);
        return true;
    }

    private ItemStackRequestSlotInfo info(final SlotRef slot) {
        return slot.container().requestSlotInfo(slot.bedrockSlot(), slot.container().getItem(slot.bedrockSlot()).netId());
    }

    /**
     * The containers a request touches other than the HUD, whose snapshot is always kept.
     */
    private List<Container> touched(final SlotRef source, final SlotRef destination) {
        final Container hud = this.user.get(InventoryTracker.class).getHudContainer();
        final List<Container> touched = new ArrayList<>();
        for (final Container container : List.of(source.container(), destination.container())) {
            if (container != hud && !touched.contains(container)) {
                touched.add(container);
            }
        }
        return touched;
    }

}
