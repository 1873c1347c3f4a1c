/*
 * Closes containers with input slots by first moving their items back to the player, then sending
 * the Bedrock close. beginClose marks the container as closing and either closes at once or queues
 * the close with InventoryRequestTracker while other requests are pending. Each handleClose call
 * returns at most one non-empty input, or finally the cursor item, through a single item stack
 * request, records its id and stops. A successful response queues the close again, so the
 * container empties one request at a time until the close packet is sent. A failed return request
 * kicks the player.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public abstract class InputContainer extends Container {

    /**
     * Set when closing starts and never cleared in this class.
     */
    private boolean closing;
    /**
     * Whether InventoryRequestTracker accepted a queued close for this container.
     */
    private boolean closeQueued;
    /**
     * Id of the in-flight item return request sent by handleClose, or null.
     */
    private Integer closingRequestId;

    protected InputContainer(
        final UserConnection user,
        final byte containerId,
        final ContainerType containerType,
        final TextComponent title,
        final BlockPosition blockPosition,
        final int slots,
        final String... validBlockTags
    ) {
        super(user, containerId, containerType, title, blockPosition, slots, validBlockTags);
    }

    protected abstract int[] inputSlots();

    public boolean handleResponse(final int requestId, final boolean successful) {
        // Only the return request from handleClose counts here. Its success continues the close
        // loop, while its failure kicks the player with a request to reconnect. Both this path and
        // the one below return false.
        if (this.closingRequestId != null && this.closingRequestId == requestId) {
            this.closingRequestId = null;
            if (successful) {
                this.queueClose();
            } else {
                BedrockProtocol.kickForIllegalState(this.user, "Container items could not be returned. Reconnect to synchronize your inventory.");
            }
            return false;
        }
        // Any other failed response during closing queues the close again. closeQueued is reset
        // first so queueClose actually asks the tracker.
        if (this.closing && !successful) {
            this.closeQueued = false;
            this.queueClose();
        }
        return false;
    }

    @Override
    public void beginClose() {
        // A repeated call while closing does nothing if a close is queued, a return request is
        // outstanding, or another container is current. Otherwise the close starts again.
        if (this.closing && (this.closeQueued
            || this.closingRequestId != null
            || this.user.get(InventoryTracker.class).getCurrentContainer() != this)) {
            return;
        }
        this.closing = true;
        final InventoryRequestTracker requests = this.user.get(InventoryRequestTracker.class);
        requests.clearQueuedScreenInteractions();
        // The close runs immediately only when no requests are pending and nothing is waiting on
        // the legacy offhand. Otherwise it waits in the tracker's queue.
        if (!requests.hasPending() && !requests.isWaitingForLegacyOffhand()) {
            this.handleClose();
        } else {
            this.queueClose();
        }
    }

    private void queueClose() {
        if (!this.closeQueued) {
            // The flag stores the tracker's answer, so if queuing is refused, closeQueued stays
            // false and a later call can try again.
            this.closeQueued = this.user.get(InventoryRequestTracker.class).queueContainerClose(this);
        }
    }

    public boolean handleClose() {
        this.closeQueued = false;
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final Container player = inventory.getInventoryContainer();
        final int[] inputs = this.inputSlots();
        // The extra last iteration returns the item held on the cursor (hud slot 0)
        for (int index = 0; index <= inputs.length; index++) {
            // Index inputs.length selects hud slot 0. For inputSlots {0, 1}, the loop checks slot
            // 0, then slot 1, then the cursor.
            final Container source = index == inputs.length ? inventory.getHudContainer() : this;
            final int slot = index == inputs.length ? 0 : inputs[index];
            final BedrockItem item = source.getItem(slot);
            if (item.isEmpty()) {
                continue;
            }
            // returnInput plans how the item spreads over the player's slots using ItemRewriter's
            // max stack sizes. A null plan kicks the player and ends the close attempt.
            final InventoryPlacement.ReturnedInput returned = InventoryPlacement.returnInput(
                item,
                player.getItems(),
                this.user.get(ItemRewriter.class)::maxStackSize,
                true
            );
            if (returned == null) {
                BedrockProtocol.kickForIllegalState(
                    this.user,
                    "Container items could not be synchronized. Reconnect to refresh your inventory."
                );
                return true;
            }
            // Adds one place action per planned transfer, plus a drop action for any amount that
            // did not fit. The destination net id is 0 when the target slot is empty.
            final List<ItemStackRequestAction> actions = new ArrayList<>();
            for (InventoryPlacement.ReturnTransfer transfer : returned.transfers()) {
                final BedrockItem destination = player.getItem(transfer.destination());
                actions.add(new ItemStackRequestAction.PlaceAction(
                    transfer.amount(),
                    source.requestSlotInfo(slot, item.netId()),
                    player.requestSlotInfo(transfer.destination(), destination.isEmpty() ? 0 : destination.netId())
                ));
            }
            if (returned.dropped() > 0) {
                actions.add(new ItemStackRequestAction.DropAction(returned.dropped(), source.requestSlotInfo(slot, item.netId()), false));
            }
            final InventoryRequestTracker requests = this.user.get(InventoryRequestTracker.class);
            final ItemStackRequestInfo request = new ItemStackRequestInfo(
                requests.nextRequestId(),
                actions,
                List.of(),
                TextProcessingEventOrigin.unknown
            );
            // The hud, this container and the player inventory are copied into the stored request
            // before the local changes below are made.
            requests.addRequest(new InventoryRequestStorage(
                request,
                0,
                inventory.getHudContainer().copy(),
                List.of(this.copy(), player.copy())
            ));
            // Local state is updated right away and only one item is returned per call.
            // handleResponse triggers the next call through queueClose.
            this.closingRequestId = request.requestId();
            player.setItems(returned.inventory());
            source.setItem(slot, BedrockItem.empty());
            PacketFactory.sendBedrockInventoryRequest(this.user, new ItemStackRequestInfo[]{request});
            return true;
        }
        // Reached only when every input slot and the cursor are empty. The container is marked
        // pending close and the Bedrock close is sent.
        inventory.markPendingClose(this);
        PacketFactory.sendBedrockContainerClose(this.user, this.containerId, ContainerType.NONE);
        return true;
    }

    public boolean isClosing() {
        return this.closing;
    }

}
