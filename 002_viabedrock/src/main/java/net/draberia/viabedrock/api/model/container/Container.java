package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * A Bedrock container as the Java client sees it. Items are stored by item index; Bedrock slots,
 * Java slots and request slots map onto those indexes, one to one unless a subclass says
 * otherwise.
 */
public abstract class Container implements Cloneable {

    protected final UserConnection user;
    protected final byte containerId;
    protected final ContainerType type;
    protected final TextComponent title;
    protected final BlockPosition position;
    protected final String[] validBlockTags;
    protected BedrockItem[] items;

    protected Container(
        final UserConnection user,
        final byte containerId,
        final ContainerType type,
        final TextComponent title,
        final BlockPosition position,
        final int slots,
        final String... validBlockTags
    ) {
        this.user = user;
        this.containerId = containerId;
        this.type = type;
        this.title = title;
        this.position = position;
        this.validBlockTags = validBlockTags;
        this.items = BedrockItem.emptyArray(slots);
    }

    public byte containerId() {
        return this.containerId;
    }

    public TextComponent title() {
        return this.title;
    }

    public BlockPosition position() {
        return this.position;
    }

    public int size() {
        return this.items.length;
    }

    /**
     * The Java window id is the Bedrock container id.
     */
    public byte javaContainerId() {
        return this.containerId;
    }

    public int javaSize() {
        return this.size();
    }

    /**
     * An empty item for a slot this container does not hold.
     */
    public BedrockItem getItem(final int bedrockSlot) {
        final int index = this.itemIndex(bedrockSlot);
        return index < 0 || index >= this.items.length ? BedrockItem.empty() : this.items[index];
    }

    /**
     * Copies of the items, by item index.
     */
    public BedrockItem[] getItems() {
        final BedrockItem[] copy = new BedrockItem[this.items.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = this.items[i].copy();
        }
        return copy;
    }

    /**
     * Returns false, changing nothing, for a slot this container does not hold.
     */
    public boolean setItem(final int bedrockSlot, final BedrockItem item) {
        final int index = this.itemIndex(bedrockSlot);
        if (index < 0 || index >= this.items.length) {
            return false;
        }
        final BedrockItem previous = this.items[index];
        this.items[index] = item;
        this.onSlotChanged(index, previous, item);
        return true;
    }

    /**
     * Replaces all items, given by item index. Returns false, changing nothing, when the count
     * differs from the size.
     */
    public boolean setItems(final BedrockItem[] items) {
        if (items.length != this.items.length) {
            return false;
        }
        for (int index = 0; index < items.length; index++) {
            final BedrockItem previous = this.items[index];
            this.items[index] = items[index];
            this.onSlotChanged(index, previous, items[index]);
        }
        return true;
    }

    protected void onSlotChanged(final int itemIndex, final BedrockItem oldItem, final BedrockItem newItem) {
    }

    public abstract FullContainerName getFullContainerName(int bedrockSlot);

    public int javaSlot(final int bedrockSlot) {
        return bedrockSlot >= 0 && bedrockSlot < this.size() ? bedrockSlot : -1;
    }

    public int bedrockSlot(final int javaSlot) {
        return javaSlot;
    }

    protected int itemIndex(final int bedrockSlot) {
        return bedrockSlot;
    }

    /**
     * The items in Java slot order, javaSize() of them.
     */
    protected BedrockItem[] itemsInJavaOrder(final BedrockItem[] items) {
        return items;
    }

    /**
     * Copies of the items in Java slot order, for the Java container content packet.
     */
    public BedrockItem[] javaItems() {
        return this.itemsInJavaOrder(this.getItems());
    }

    /**
     * The Bedrock slot a request slot names, or -1.
     */
    public int slotFromRequest(final int requestSlot) {
        final int index = this.itemIndex(requestSlot);
        return index >= 0 && index < this.items.length ? requestSlot : -1;
    }

    public boolean ownsBedrockSlot(final FullContainerName container, final int bedrockSlot) {
        return this.slotFromRequest(bedrockSlot) >= 0 && container.equals(this.getFullContainerName(bedrockSlot));
    }

    /**
     * A null net id is sent as 0, the id of an empty slot.
     */
    public ItemStackRequestSlotInfo requestSlotInfo(final int bedrockSlot, final Integer netId) {
        return new ItemStackRequestSlotInfo(this.getFullContainerName(bedrockSlot), (byte) bedrockSlot, netId == null ? 0 : netId);
    }

    /**
     * The container is closed on the server; it stays the current one until the server confirms.
     */
    public void beginClose() {
        this.user.get(InventoryTracker.class).markPendingClose(this);
        PacketFactory.sendBedrockContainerClose(this.user, this.containerId, ContainerType.NONE);
    }

    /**
     * Translates a Java click into a Bedrock request and applies it locally. A left-click pickup
     * takes, places or swaps with the cursor; a shift-click moves the stack along its quick-move
     * ranges. Returns whether it was carried out; a refused click changes nothing, for the caller
     * to resend the contents.
     */
    public boolean handleClick(final int revision, final short javaSlot, final byte button, final ContainerInput mode) {
        final SlotRef source = this.slotRef(javaSlot);
        if (source == null) {
            return false;
        }
        return switch (mode) {
            case PICKUP -> button == 0 && this.pickup(revision, source);
            case QUICK_MOVE -> this.quickMove(revision, javaSlot, source);
            default -> false;
        };
    }

    /**
     * The slot a Java slot of this container's window shows: this container's slots first, then
     * the player's main inventory and hotbar. Null for a slot the window does not have.
     */
    protected SlotRef slotRef(final short javaSlot) {
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        if (javaSlot >= 0 && javaSlot < this.javaSize()) {
            final int bedrockSlot = this.bedrockSlot(javaSlot);
            return this.slotFromRequest(bedrockSlot) < 0 ? null : new SlotRef(this, bedrockSlot);
        }
        final int offset = javaSlot - this.javaSize();
        if (this == inventory || offset < 0 || offset >= InventoryContainer.SIZE) {
            return null;
        }
        return new SlotRef(inventory, offset < 27 ? 9 + offset : offset - 27);
    }

    private boolean pickup(final int revision, final SlotRef source) {
        final Container hud = this.user.get(InventoryTracker.class).getHudContainer();
        final BedrockItem cursor = hud.getItem(0);
        final BedrockItem item = source.container().getItem(source.bedrockSlot());
        final ItemStackRequestSlotInfo cursorSlot = hud.requestSlotInfo(0, cursor.netId());
        final ItemStackRequestSlotInfo slot = source.container().requestSlotInfo(source.bedrockSlot(), item.netId());
        final ItemStackRequestAction action;
        final BedrockItem newCursor;
        final BedrockItem newItem;
        if (cursor.isEmpty()) {
            if (item.isEmpty()) {
                return false;
            }
            action = new ItemStackRequestAction.TakeAction(item.amount(), slot, cursorSlot);
            newCursor = item.copy();
            newItem = BedrockItem.empty();
        } else if (item.isEmpty() || !item.isDifferent(cursor)) {
            final int moved = Math.min(cursor.amount(), this.user.get(ItemRewriter.class).maxStackSize(cursor) - item.amount());
            if (moved <= 0) {
                return false;
            }
            action = new ItemStackRequestAction.PlaceAction(moved, cursorSlot, slot);
            newItem = item.isEmpty() ? cursor.copy() : item.copy();
            newItem.setAmount(item.amount() + moved);
            newCursor = itemAfterRemovingAmount(cursor, moved);
        } else {
            action = new ItemStackRequestAction.SwapAction(cursorSlot, slot);
            newCursor = item.copy();
            newItem = cursor.copy();
        }
        this.request(revision, List.of(action), List.of(source.container()));
        hud.setItem(0, newCursor);
        source.container().setItem(source.bedrockSlot(), newItem);
        return true;
    }

    /**
     * Places one item of the cursor into a Java slot that is empty or holds a smaller stack of the
     * same item, as a Bedrock place request. Returns whether it was carried out.
     */
    public boolean placeOne(final int revision, final short javaSlot) {
        final SlotRef target = this.slotRef(javaSlot);
        final Container hud = this.user.get(InventoryTracker.class).getHudContainer();
        final BedrockItem cursor = hud.getItem(0);
        if (target == null || cursor.isEmpty()) {
            return false;
        }
        final BedrockItem item = target.container().getItem(target.bedrockSlot());
        if (!item.isEmpty() && (item.isDifferent(cursor) || item.amount() >= this.user.get(ItemRewriter.class).maxStackSize(cursor))) {
            return false;
        }
        this.request(revision, List.of(new ItemStackRequestAction.PlaceAction(1, hud.requestSlotInfo(0, cursor.netId()),
            target.container().requestSlotInfo(target.bedrockSlot(), item.netId()))), List.of(target.container()));
        final BedrockItem newItem = item.isEmpty() ? cursor.copy() : item.copy();
        newItem.setAmount(item.amount() + 1);
        hud.setItem(0, itemAfterRemovingAmount(cursor, 1));
        target.container().setItem(target.bedrockSlot(), newItem);
        return true;
    }

    /**
     * Fills stacks of the same item in each range first, then empty slots; what finds no room stays.
     */
    private boolean quickMove(final int revision, final short javaSlot, final SlotRef source) {
        final BedrockItem item = source.container().getItem(source.bedrockSlot());
        if (item.isEmpty()) {
            return false;
        }
        final int maximum = this.user.get(ItemRewriter.class).maxStackSize(item);
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        final List<Container> touched = new ArrayList<>(List.of(source.container()));
        final List<Runnable> changes = new ArrayList<>();
        int remaining = item.amount();
        for (QuickMoveRange range : this.quickMoveRanges(javaSlot, source)) {
            for (final boolean merge : new boolean[]{true, false}) {
                for (int step = 0; step < range.to() - range.from() && remaining > 0; step++) {
                    final int slot = range.reversed() ? range.to() - 1 - step : range.from() + step;
                    final BedrockItem current = range.container().getItem(slot);
                    if (range.container() == source.container() && slot == source.bedrockSlot()
                        || merge == current.isEmpty() || merge && current.isDifferent(item)) {
                        continue;
                    }
                    final int moved = Math.min(remaining, maximum - current.amount());
                    if (moved <= 0) {
                        continue;
                    }
                    actions.add(new ItemStackRequestAction.PlaceAction(moved, source.container().requestSlotInfo(source.bedrockSlot(), item.netId()),
                        range.container().requestSlotInfo(slot, current.isEmpty() ? 0 : current.netId())));
                    final BedrockItem placed = current.isEmpty() ? item.copy() : current.copy();
                    placed.setAmount(current.amount() + moved);
                    changes.add(() -> range.container().setItem(slot, placed));
                    if (!touched.contains(range.container())) {
                        touched.add(range.container());
                    }
                    remaining -= moved;
                }
            }
        }
        if (actions.isEmpty()) {
            return false;
        }
        this.request(revision, actions, touched);
        changes.forEach(Runnable::run);
        source.container().setItem(source.bedrockSlot(), itemAfterRemovingAmount(item, item.amount() - remaining));
        return true;
    }

    /**
     * Sends the actions as one request, keeping snapshots of the HUD and the touched containers
     * from before the click for a rollback.
     */
    protected void request(final int revision, final List<ItemStackRequestAction> actions, final List<Container> touched) {
        final InventoryRequestTracker requests = this.user.get(InventoryRequestTracker.class);
        requests.send(requests.nextRequestId(), actions, revision, touched);
    }

    /**
     * Where a shift-click moves a stack: out of this container into the player inventory, or from
     * the player inventory into this container.
     */
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        final Container inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        return source.container() == this
            ? List.of(new QuickMoveRange(inventory, 0, inventory.size(), true))
            : List.of(new QuickMoveRange(this, 0, this.size(), false));
    }

    /**
     * A copy of the stack with amount fewer items, or an empty item when none are left.
     */
    protected static BedrockItem itemAfterRemovingAmount(final BedrockItem item, final int amount) {
        if (item.amount() <= amount) {
            return BedrockItem.empty();
        }
        final BedrockItem remaining = item.copy();
        remaining.setAmount(item.amount() - amount);
        return remaining;
    }

    /**
     * A snapshot: same container, copied items.
     */
    public Container copy() {
        try {
            final Container copy = (Container) super.clone();
            copy.items = this.getItems();
            return copy;
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A slot of a container, by Bedrock slot.
     */
    public record SlotRef(Container container, int bedrockSlot) {
    }

    /**
     * Slots from (inclusive) to to (exclusive) of a container that a quick move fills, from the
     * last slot backwards when reversed.
     */
    public record QuickMoveRange(Container container, int from, int to, boolean reversed) {
    }

}
