/*
 * Handles the server's position tracking broadcasts without forwarding them to the Java client.
 * Each broadcast is handed to PositionTrackingStorage, and only when that reports a change are
 * containers scanned for items whose tag carries the same tracking handle. Each matching container
 * is resent in full so the client sees the refreshed item data.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;

import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PositionTrackingStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Applies position tracking broadcasts and resends the containers holding items that track the updated handle.
 */
public final class PositionTrackingPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.POSITION_TRACKING_DB_SERVER_BROADCAST, null, wrapper -> {
            // The broadcast only updates local state, so it is cancelled up front.
            wrapper.cancel();

            final int action = wrapper.read(Types.UNSIGNED_BYTE);
            final int handle = wrapper.read(BedrockTypes.VAR_INT);
            final Tag data = wrapper.read(BedrockTypes.NETWORK_TAG);
            // Data that is not a compound tag is passed on as null, leaving the storage to decide
            // what that means for the action.
            final CompoundTag update = data instanceof CompoundTag compound ? compound : null;

            final PositionTrackingStorage storage = wrapper.user().get(PositionTrackingStorage.class);
            if (storage.handleBroadcast(action, handle, update)) {
                refreshCompasses(wrapper.user(), handle);
            }
        });
    }

    private static void refreshCompasses(final UserConnection user, final int trackingHandle) {
        final InventoryTracker inventoryTracker = user.get(InventoryTracker.class);
        // Inventory, offhand, armor and HUD containers count as the player's own; a match in any
        // of them resends only the main inventory container.
        final List<Container> playerContainers = List.of(
            inventoryTracker.getInventoryContainer(),
            inventoryTracker.getOffhandContainer(),
            inventoryTracker.getArmorContainer(),
            inventoryTracker.getHudContainer()
        );

        // Resend the player inventory if any of the player's own containers holds a tracking item.
        if (playerContainers.stream().anyMatch(container -> contains(container, trackingHandle))) {
            PacketFactory.sendJavaContainerSetContent(user, inventoryTracker.getInventoryContainer());
        }
        final Container currentContainer = inventoryTracker.getCurrentContainer();
        // An open container that is not one of the player's own is checked separately, so a player
        // container is never sent twice.
        if (currentContainer != null && !playerContainers.contains(currentContainer) && contains(currentContainer, trackingHandle)) {
            PacketFactory.sendJavaContainerSetContent(user, currentContainer);
        }
    }

    /**
     * Scans items in order and stops at the first whose tag yields the same handle; items without
     * a tracking handle give null and are skipped.
     */
    private static boolean contains(final Container container, final int trackingHandle) {
        for (BedrockItem item : container.getItems()) {
            final Integer handle = PositionTrackingStorage.trackingHandle(item.tag());
            if (handle != null && handle == trackingHandle) {
                return true;
            }
        }
        return false;
    }

    private PositionTrackingPackets() {
    }

}
