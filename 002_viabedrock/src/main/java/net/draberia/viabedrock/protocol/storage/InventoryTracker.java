package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.IntTag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.NativeRecipeCounter;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.player.EquipmentContainer;
import net.draberia.viabedrock.api.model.container.player.HudContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

/**
 * The player's own containers, the container that is open and the one being closed, and the
 * contents of the dynamic containers (bundles) by dynamic id. Every opening gets a new generation,
 * so state tied to one opening can tell it is stale.
 */
public class InventoryTracker extends StoredObject {

    private static final int HOTBAR = 9;
    private static final int PLAYER_CRAFTING_INPUT = 28;
    /**
     * The weight a bundle holds: a full stack of any item weighs all of it.
     */
    public static final int BUNDLE_CAPACITY = 64;

    private final InventoryContainer inventoryContainer;
    private final Container offhandContainer;
    private final Container armorContainer;
    private final Container hudContainer;
    private Container currentContainer;
    private Container pendingCloseContainer;
    private long currentContainerGeneration;
    private Byte pendingLogicalOpen;
    private final Map<Integer, BedrockItem[]> dynamicContainers = new HashMap<>();

    public InventoryTracker(final UserConnection user) {
        super(user);
        this.inventoryContainer = new InventoryContainer(user);
        this.offhandContainer = new EquipmentContainer(user, EquipmentContainer.OFFHAND_ID, 1, ContainerEnumName.OffhandContainer);
        this.armorContainer = new EquipmentContainer(user, EquipmentContainer.ARMOR_ID, 4, ContainerEnumName.ArmorContainer);
        this.hudContainer = new HudContainer(user);
    }

    public InventoryContainer getInventoryContainer() {
        return this.inventoryContainer;
    }

    public Container getOffhandContainer() {
        return this.offhandContainer;
    }

    public Container getArmorContainer() {
        return this.armorContainer;
    }

    public Container getHudContainer() {
        return this.hudContainer;
    }

    public Container getCurrentContainer() {
        return this.currentContainer;
    }

    public Container getPendingCloseContainer() {
        return this.pendingCloseContainer;
    }

    public long currentContainerGeneration() {
        return this.currentContainerGeneration;
    }

    /**
     * The open container, or one of the player's own containers, by Bedrock container id; null for
     * an unknown id.
     */
    public Container getContainer(final byte containerId) {
        for (Container container : List.of(this.inventoryContainer, this.offhandContainer, this.armorContainer, this.hudContainer)) {
            if (container.containerId() == containerId) {
                return container;
            }
        }
        return this.currentContainer != null && this.currentContainer.containerId() == containerId ? this.currentContainer : null;
    }

    /**
     * The items of a dynamic container by slot; null for one the server has not sent.
     */
    public BedrockItem[] getDynamicContainer(final int dynamicId) {
        return this.dynamicContainers.get(dynamicId);
    }

    public void setDynamicContainer(final int dynamicId, final BedrockItem[] items) {
        this.dynamicContainers.put(dynamicId, items);
    }

    /**
     * Returns false, changing nothing, for a dynamic container not sent yet or a slot it does not
     * hold.
     */
    public boolean setDynamicItem(final int dynamicId, final int slot, final BedrockItem item) {
        final BedrockItem[] items = this.dynamicContainers.get(dynamicId);
        if (items == null || slot < 0 || slot >= items.length) {
            return false;
        }
        items[slot] = item;
        return true;
    }

    /**
     * The dynamic id a bundle's user data names, or null for a stack that names none.
     */
    public static Integer bundleId(final BedrockItem item) {
        return item.tag() != null && item.tag().get("bundle_id") instanceof final IntTag id ? id.getValue() : null;
    }

    /**
     * What the stacks weigh in a bundle: each item weighs the capacity over its maximum stack size.
     */
    public int bundleWeight(final BedrockItem[] contents) {
        int weight = 0;
        for (final BedrockItem item : contents) {
            weight += item.isEmpty() ? 0 : item.amount() * this.itemWeight(item);
        }
        return weight;
    }

    public int itemWeight(final BedrockItem item) {
        return BUNDLE_CAPACITY / this.user().get(ItemRewriter.class).maxStackSize(item);
    }

    /**
     * Makes the container the open one, as a new generation.
     */
    public void setCurrentContainer(final Container container) {
        this.currentContainer = container;
        this.currentContainerGeneration++;
    }

    /**
     * The server opened a chest with no block: its size comes with its contents.
     */
    public void setPendingLogicalOpen(final byte containerId) {
        this.pendingLogicalOpen = containerId;
    }

    /**
     * Whether these are the contents the pending logical chest waits for; it waits no longer.
     */
    public boolean takePendingLogicalOpen(final byte containerId) {
        if (this.pendingLogicalOpen == null || this.pendingLogicalOpen != containerId) {
            return false;
        }
        this.pendingLogicalOpen = null;
        return true;
    }

    /**
     * The container was closed on the server's side; it stays until the server confirms.
     */
    public void markPendingClose(final Container container) {
        this.pendingCloseContainer = container;
    }

    /**
     * The server closed the container (or confirmed our close): nothing is open any more.
     */
    public void onContainerClosed() {
        this.currentContainer = null;
        this.pendingCloseContainer = null;
    }

    /**
     * Whether a screen other than the player's inventory is open or closing.
     */
    public boolean isNonInventoryScreenOpen() {
        return this.pendingCloseContainer != null && !(this.pendingCloseContainer instanceof InventoryContainer)
                || this.currentContainer != null && !(this.currentContainer instanceof InventoryContainer);
    }

    /**
     * Closes whatever container is open, so a form can take over the screen.
     */
    public void closeContainerForForm() {
        if (this.currentContainer != null && this.pendingCloseContainer != this.currentContainer) {
            this.currentContainer.beginClose();
        }
    }

    /**
     * The stacks a recipe may draw on at the given crafting owner: a crafting table's grid, or the
     * player's 2x2 grid for anything else.
     */
    public List<NativeRecipeCounter.Source> craftingSources(final Container owner, final boolean includeCursor) {
        if (!(owner instanceof CraftingTableContainer)) {
            return this.playerCraftingSources(includeCursor);
        }
        final List<BedrockItem> grid = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            grid.add(owner.getItem(CraftingTableContainer.FIRST_INPUT_SLOT + slot));
        }
        return this.sources(grid, includeCursor);
    }

    public List<NativeRecipeCounter.Source> playerCraftingSources(final boolean includeCursor) {
        final List<BedrockItem> grid = new ArrayList<>();
        for (int slot = 0; slot < 4; slot++) {
            grid.add(this.hudContainer.getItem(PLAYER_CRAFTING_INPUT + slot));
        }
        return this.sources(grid, includeCursor);
    }

    /**
     * In order: crafting grid, cursor (when included), hotbar, main inventory.
     */
    private List<NativeRecipeCounter.Source> sources(final List<BedrockItem> grid, final boolean includeCursor) {
        final List<NativeRecipeCounter.Source> sources = new ArrayList<>();
        sources.add(new NativeRecipeCounter.Source(ContainerEnumName.CraftingInputContainer, grid));
        if (includeCursor) {
            sources.add(new NativeRecipeCounter.Source(ContainerEnumName.CursorContainer, List.of(this.hudContainer.getItem(0))));
        }
        final List<BedrockItem> inventory = Arrays.asList(this.inventoryContainer.getItems());
        sources.add(new NativeRecipeCounter.Source(ContainerEnumName.HotbarContainer, inventory.subList(0, HOTBAR)));
        sources.add(new NativeRecipeCounter.Source(ContainerEnumName.InventoryContainer, inventory.subList(HOTBAR, inventory.size())));
        return sources;
    }

}
