package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;

/**
 * The item stack requests waiting for the server's answer, and the screen steps that wait for them:
 * a queued container close, a deferred close of the player inventory, and the player inventory the
 * translation opened on the server only to run requests.
 */
public class InventoryRequestTracker extends StoredObject {

    private final Map<Integer, InventoryRequestStorage> pending = new LinkedHashMap<>();
    private final Map<Integer, Consumer<Boolean>> answers = new LinkedHashMap<>();
    private final Deque<Runnable> queued = new ArrayDeque<>();
    private Runnable deferredDragClose;
    private int lastRequestId;
    private boolean temporaryInventory;
    private boolean inventoryOpening;
    private boolean recovering;

    public InventoryRequestTracker(final UserConnection user) {
        super(user);
    }

    /**
     * Client request ids count down from -1.
     */
    public int nextRequestId() {
        return --this.lastRequestId;
    }

    public void addRequest(final InventoryRequestStorage request) {
        this.pending.put(request.info().requestId(), request);
    }

    /**
     * Sends these actions to the server as one request under this id, keeping the HUD and the
     * touched containers as they are now to roll back to if it is refused.
     */
    public void send(final int requestId, final List<ItemStackRequestAction> actions, final int revision, final List<Container> touched) {
        final ItemStackRequestInfo request = new ItemStackRequestInfo(requestId, actions, List.of(), TextProcessingEventOrigin.unknown);
        this.addRequest(new InventoryRequestStorage(request, revision, this.user().get(InventoryTracker.class).getHudContainer().copy(),
            touched.stream().map(Container::copy).toList()));
        PacketFactory.sendBedrockInventoryRequest(this.user(), new ItemStackRequestInfo[]{request});
    }

    /**
     * Runs the answer with whether the server accepted the request, once its response arrived.
     */
    public void whenAnswered(final int requestId, final Consumer<Boolean> answer) {
        this.answers.put(requestId, answer);
    }

    public boolean hasPending() {
        return !this.pending.isEmpty();
    }

    /**
     * The translation never equips the offhand through the legacy path, so nothing waits on it.
     */
    public boolean isWaitingForLegacyOffhand() {
        return false;
    }

    /**
     * Takes the answered request. A refused one has its snapshots put back (and shown to the
     * client) and starts a recovery that lasts until the server resends the player inventory. The
     * request's answer runs last.
     */
    public void handleResponse(final int requestId, final boolean successful) {
        final InventoryRequestStorage request = this.pending.remove(requestId);
        final Consumer<Boolean> answer = this.answers.remove(requestId);
        if (request != null && !successful) {
            this.rollBack(request);
        }
        if (answer != null) {
            answer.accept(successful);
        }
    }

    private void rollBack(final InventoryRequestStorage request) {
        this.recovering = true;
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        inventory.getHudContainer().setItems(request.hudContainer().getItems());
        for (Container snapshot : request.containers()) {
            final Container live = inventory.getContainer(snapshot.containerId());
            if (live != null) {
                live.setItems(snapshot.getItems());
                PacketFactory.sendJavaContainerSetContent(this.user(), live);
            }
        }
        // A native player inventory screen gives way until the recovery ends.
        final PlayerInventoryScreenTracker screens = this.user().get(PlayerInventoryScreenTracker.class);
        if (screens != null) screens.recovering();
    }

    /**
     * Once nothing is pending, runs the deferred close and then the queued steps, in that order.
     * Called after the answers of a response have been handled.
     */
    public void settle() {
        if (!this.pending.isEmpty()) {
            return;
        }
        final Runnable drag = this.deferredDragClose;
        this.deferredDragClose = null;
        if (drag != null) {
            drag.run();
        }
        while (this.pending.isEmpty() && !this.queued.isEmpty()) {
            this.queued.poll().run();
        }
    }

    /**
     * Queues the close of an input container until the next settle with no request pending.
     * Always accepted.
     */
    public boolean queueContainerClose(final InputContainer container) {
        this.queued.add(container::handleClose);
        return true;
    }

    public void clearQueuedScreenInteractions() {
        this.queued.clear();
    }

    public boolean isWaitingForDragClose() {
        return this.deferredDragClose != null;
    }

    /**
     * Holds back the close of the player inventory while requests are pending. Returns false, and
     * holds nothing back, when none are pending or no inventory container is given.
     */
    public boolean deferDragClose(final InventoryContainer owner, final Runnable after) {
        if (owner == null || this.pending.isEmpty()) {
            return false;
        }
        this.deferredDragClose = after;
        return true;
    }

    /**
     * The player inventory stays open on the server because the player looks at it.
     */
    public void keepPlayerInventoryOpen() {
        this.temporaryInventory = false;
    }

    /**
     * The player inventory is open on the server only while requests need it.
     */
    public void openPlayerInventoryTemporarily() {
        this.temporaryInventory = true;
    }

    /**
     * Closes a temporarily opened player inventory once no request is pending.
     */
    public void closeTemporaryInventoryIfIdle() {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        if (this.temporaryInventory && this.pending.isEmpty() && inventory.getCurrentContainer() instanceof InventoryContainer container
            && inventory.getPendingCloseContainer() != container) {
            this.temporaryInventory = false;
            container.beginClose();
        }
    }

    public boolean isRecovering() {
        return this.recovering;
    }

    /**
     * The server resent the player inventory, which ends a recovery.
     */
    public void inventoryResynchronized() {
        this.recovering = false;
    }

    /**
     * Whether an open of the player inventory should be sent: false while one is on its way.
     */
    public boolean beginInventoryOpen() {
        if (this.inventoryOpening) {
            return false;
        }
        this.inventoryOpening = true;
        return true;
    }

    /**
     * The server opened the player inventory.
     */
    public void inventoryOpened() {
        this.inventoryOpening = false;
    }

}
