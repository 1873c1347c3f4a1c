/*
 * Models the player's 36-slot Bedrock inventory and maps it onto the 46-slot Java inventory
 * window. javaSlot and bedrockSlot convert slot numbers in both directions and give -1 for slots
 * the other side lacks. itemsInJavaOrder fills the whole Java window, taking the crafting grid,
 * armor and offhand items from the other containers kept in the user's InventoryTracker. The
 * shift-click targets and the held item all follow the same split of the hotbar at Bedrock slot 9.
 */
package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * The player's 36 inventory slots: Bedrock 0-8 are the hotbar (Java 36-44), 9-35 the main
 * inventory (Java 9-35). The Java inventory window also shows the 2x2 crafting grid (HUD slots
 * 28-31 at Java 1-4), the armor (Java 5-8) and the offhand (Java 45).
 */
public class InventoryContainer extends Container {

    public static final byte CONTAINER_ID = 0;
    public static final int SIZE = 36;
    private static final int JAVA_SIZE = 46;
    private static final int HOTBAR = 9;

    /**
     * getSelectedHotbarItem reads this value as a slot of this container.
     */
    private int selectedHotbarSlot;

    public InventoryContainer(final UserConnection user) {
        super(user, CONTAINER_ID, ContainerType.INVENTORY, null, null, SIZE);
    }

    public void setSelectedHotbarSlot(final int slot) {
        this.selectedHotbarSlot = slot;
    }

    public int getSelectedHotbarSlot() {
        return this.selectedHotbarSlot;
    }

    public BedrockItem getSelectedHotbarItem() {
        return this.getItem(this.selectedHotbarSlot);
    }

    @Override
    public FullContainerName getFullContainerName(final int bedrockSlot) {
        return new FullContainerName(bedrockSlot < HOTBAR ? ContainerEnumName.HotbarContainer : ContainerEnumName.InventoryContainer, null);
    }

    @Override
    public int javaSize() {
        return JAVA_SIZE;
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        if (bedrockSlot < 0 || bedrockSlot >= SIZE) {
            return -1;
        }
        // Example: Bedrock 3 becomes Java 39, while Bedrock 20 stays 20.
        return bedrockSlot < HOTBAR ? 36 + bedrockSlot : bedrockSlot;
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        if (javaSlot >= 36 && javaSlot < 36 + HOTBAR) {
            return javaSlot - 36;
        }
        // Java 0 to 8 (crafting and armor) and 45 (offhand) belong to other containers, so they
        // give -1. Java 44 gives Bedrock 8.
        return javaSlot >= HOTBAR && javaSlot < 36 ? javaSlot : -1;
    }

    /**
     * Shift-clicks move between the hotbar and the main inventory.
     */
    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        // A hotbar source targets slots 9 to SIZE of this same container, and any other source
        // targets slots 0 to 9.
        return source.bedrockSlot() < HOTBAR ? List.of(new QuickMoveRange(this, HOTBAR, SIZE, false)) : List.of(new QuickMoveRange(this, 0, HOTBAR, false));
    }

    @Override
    protected BedrockItem[] itemsInJavaOrder(final BedrockItem[] items) {
        final BedrockItem[] java = BedrockItem.emptyArray(JAVA_SIZE);
        // items must have at most 36 entries, because a later index gets -1 from javaSlot and
        // fails as an array index.
        for (int slot = 0; slot < items.length; slot++) {
            java[this.javaSlot(slot)] = items[slot];
        }
        // The crafting grid, armor and offhand items are read from the containers stored on the
        // same user connection.
        final InventoryTracker tracker = this.user.get(InventoryTracker.class);
        for (int index = 0; index < 4; index++) {
            // Example: index 2 puts HUD slot 30 at Java 3 and armor slot 2 at Java 7.
            java[1 + index] = tracker.getHudContainer().getItem(28 + index).copy();
            java[5 + index] = tracker.getArmorContainer().getItem(index).copy();
        }
        // Offhand slot 0 fills Java 45, the last slot of the window.
        java[45] = tracker.getOffhandContainer().getItem(0).copy();
        return java;
    }

}
