/*
 * Coordinates client requests to open or close the native player inventory screen with what the
 * Bedrock server actually opens. request records openings, whose ids must increase; older or
 * repeated ids are ignored. service then decides whether to bind an InventoryContainer that is
 * already open, send an Interact OpenInventory to the server, or retire the request. opened and
 * closed record the native screen binding, tick applies timeouts, and ready tells deferred clients
 * once the recipe state for an opening is published. refreshCapability registers or unregisters
 * the request channels whenever support changes.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import net.draberia.viabedrock.api.model.PlayerInventoryScreenClose;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenReady;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.packet.PlayerInventoryPackets;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class PlayerInventoryScreenTracker extends StoredObject {
    /**
     * tick retires a request whose native screen is still not bound for the latest opening after 5
     * s.
     */
    private static final long OPEN_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
    /**
     * Minimum gap between repeated open sends, as enforced by acceptsInventoryKey.
     */
    private static final long OPEN_REPEAT_NANOS = TimeUnit.MILLISECONDS.toNanos(200);
    // After this wait an open is no longer considered in flight, but a late
    // answer is still accepted as the native opening.
    private static final long UNANSWERED_OPEN_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(10);
    private final LongSupplier clock;
    /**
     * Highest opening id seen; requests at or below it are stale or repeated.
     */
    private long latestOpening;
    private boolean requested;
    /**
     * Opening id whose open was sent and not yet answered, with 0 meaning none; inFlightSince is
     * when that state began.
     */
    private long inFlight;
    private long requestedSince;
    private long inFlightSince;
    /**
     * Opening whose open timed out unanswered; opened still accepts it as the answer.
     */
    private long unansweredOpening;
    private long openSentAt;
    private boolean openSent;
    /**
     * The opening, inventory tracker and container generation the native screen was bound to.
     * acknowledgedContainer needs all three to match, so a replaced tracker or container no longer
     * counts.
     */
    private long nativeOpening;
    private long nativeGeneration;
    private InventoryTracker nativeInventory;
    /**
     * Mirrors what was last registered with the client, so that only changes are sent.
     */
    private boolean advertised;
    private boolean deferredAdvertised;
    /**
     * Whether the latest open asked for a ready acknowledgement.
     */
    private boolean deferred;
    /**
     * Opening for which ready was already sent, so it goes out once per opening.
     */
    private long readyOpening;

    public PlayerInventoryScreenTracker(final UserConnection user) {
        this(user, System::nanoTime);
    }

    public PlayerInventoryScreenTracker(final UserConnection user, final LongSupplier clock) {
        super(user);
        this.clock = clock;
    }

    public boolean enabled() {
        final ChannelStorage channels = user().get(ChannelStorage.class);
        return channels != null
            && channels.hasChannel("viabedrock:player_inventory_screen_close_v1")
            && user().getProtocolInfo().getClientState() == State.PLAY;
    }

    public void refreshCapability() {
        // Outside PLAY the flags are reset without sending unregister, so registration is sent
        // again when PLAY returns with support.
        if (user().getProtocolInfo().getClientState() != State.PLAY) {
            advertised = false;
            deferredAdvertised = false;
            retire();
            return;
        }
        final boolean enabled = enabled();
        if (enabled != advertised) {
            advertised = enabled;
            advertise("viabedrock:player_inventory_screen_request_v1", enabled);
        }

        final boolean deferred = deferredEnabled();
        if (deferred != deferredAdvertised) {
            deferredAdvertised = deferred;
            advertise("viabedrock:player_inventory_screen_request_ack_v1", deferred);
            if (!deferred && this.deferred) {
                // A deferred request cannot outlive the deferred capability.
                retire();
            }
        }
        // Runs on every call while disabled, not only when support changes.
        if (!enabled) retire();
    }

    public void request(final PlayerInventoryScreenRequest request) {
        request(request, false);
    }

    private void advertise(final String channel, final boolean enabled) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, enabled ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, channel.getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
    }

    public boolean deferredEnabled() {
        final ChannelStorage channels = user().get(ChannelStorage.class);
        // enabled() is checked first, so channels is known to be non-null here.
        return enabled() && channels.hasChannel("viabedrock:player_inventory_screen_ready_v1");
    }

    public void request(final PlayerInventoryScreenRequest request, final boolean deferred) {
        // Unsupported requests are ignored silently.
        if (!enabled() || deferred && !deferredEnabled()) return;
        if (request.open()) {
            if (request.opening() <= latestOpening) {
                // Resend only when all hold: the same deferred opening is still in flight, and at
                // least 200 ms have passed since the last open.
                if (deferred && this.deferred && requested
                    && request.opening() == latestOpening && inFlight == latestOpening
                    && acceptsInventoryKey()) {
                    // Repeated deferred request for the pending opening: send the open again.
                    sendOpen();
                }
                return;
            }
            // While a drag close is awaited, the new opening is recorded but closed on the client
            // at once instead of being opened.
            if (requests().isWaitingForDragClose()) {
                latestOpening = request.opening();
                sendClose(latestOpening);
                return;
            }
            requests().clearQueuedScreenInteractions();
            latestOpening = request.opening();
            requested = true;
            this.deferred = deferred;
            // With a close still pending, retire sends a close for this new opening because
            // requested is already true.
            if (inventory().getPendingCloseContainer() != null) {
                retire();
                return;
            }
            // Another container is open and the open cannot be resent yet, so the request is given
            // up.
            if (!(inventory().getCurrentContainer() instanceof InventoryContainer) && !acceptsInventoryKey()) {
                retire();
                return;
            }
            // Starts the 5 s window checked by tick.
            requestedSince = this.clock.getAsLong();
            final NativePlayerRecipeState presentation = user().get(NativePlayerRecipeState.class);
            if (presentation != null) presentation.openPlayer(latestOpening);
        } else {
            // Close requests only apply to the current open opening.
            if (request.opening() != latestOpening || !requested) return;
            final InventoryContainer owner = acknowledgedContainer(request.opening());
            requested = false;
            closePresentation();
            // When deferDragClose returns true, service is handed over as its callback; otherwise
            // queued interactions are cleared here.
            if (!requests().deferDragClose(owner, this::service)) {
                requests().clearQueuedScreenInteractions();
            }
        }
        this.service();
    }

    public boolean ownsClose() {
        return this.requested || this.inFlight != 0L || this.nativeOpening != 0L;
    }

    public boolean hasPendingOpen() {
        return this.inFlight != 0L;
    }

    public boolean acceptsClicks() {
        // Clicks are accepted once an open for the latest opening is in flight, or its container
        // has been acknowledged.
        return this.requested && (this.inFlight == this.latestOpening || this.acknowledgedContainer(this.latestOpening) != null);
    }

    public boolean ownsPresentation(final long opening) {
        final InventoryTracker inventory = this.inventory();
        return opening > 0L && this.requested && opening == this.latestOpening && this.enabled() && !inventory.isNonInventoryScreenOpen()
            && (inventory.getCurrentContainer() == null || inventory.getCurrentContainer() instanceof InventoryContainer);
    }

    public InventoryContainer acknowledgedContainer(final long opening) {
        final InventoryTracker inventory = this.inventory();
        // Generation 0 means no binding, and a generation that changed since binding no longer
        // matches.
        return opening != 0L && this.nativeOpening == opening && this.nativeGeneration != 0L && inventory == this.nativeInventory
            && inventory.currentContainerGeneration() == this.nativeGeneration
            && inventory.getCurrentContainer() instanceof final InventoryContainer owner ? owner : null;
    }

    public void opened() {
        // A late answer after the 10 s timeout still counts, through unansweredOpening.
        final long opening = this.inFlight != 0L ? this.inFlight : this.unansweredOpening;
        if (opening == 0L) return;
        this.inFlight = 0L;
        this.unansweredOpening = 0L;
        this.nativeOpening = opening;
        this.nativeInventory = this.inventory();
        this.nativeGeneration = this.nativeInventory.currentContainerGeneration();
        // The answer matches the live request, so the screen is kept open and presented. Otherwise
        // it is treated as a temporary inventory.
        if (this.enabled() && this.requested && opening == this.latestOpening) {
            requests().keepPlayerInventoryOpen();
            PlayerInventoryPackets.present(this.user(), opening, this.nativeGeneration, 1L, "");
            ready();
        } else {
            requests().openPlayerInventoryTemporarily();
        }
    }

    public void closed(final boolean serverInitiated) {
        final long opening = this.nativeOpening;
        this.nativeOpening = 0L;
        this.nativeGeneration = 0L;
        this.nativeInventory = null;
        // Only a server-initiated close of the current opening retires the request; retire then
        // sends a close to the client.
        if (serverInitiated && opening != 0L && opening == latestOpening) retire();
        this.service();
    }

    public void retire() {
        if (requested) {
            requested = false;
            closePresentation();
            if (enabled()) sendClose(latestOpening);
        }
        requests().clearQueuedScreenInteractions();
        this.service();
    }

    /**
     * Besides retiring, drops the unanswered and binding records, so neither a late answer nor the
     * old container counts for any opening.
     */
    public void recovering() {
        this.retire();
        this.unansweredOpening = 0L;
        this.nativeOpening = 0L;
        this.nativeGeneration = 0L;
        this.nativeInventory = null;
    }

    public void tick(final long now) {
        // After 10 s the open no longer blocks new sends, but it is remembered as unanswered.
        if (this.inFlight != 0L && now - this.inFlightSince >= UNANSWERED_OPEN_TIMEOUT_NANOS) {
            this.unansweredOpening = this.inFlight;
            this.inFlight = 0L;
        }
        // Example: requested at time t, with no bound container for the latest opening, is retired
        // on the first tick at or after t + 5 s.
        if (this.requested && (this.nativeOpening != this.latestOpening || this.inventory().getCurrentContainer() == null)
            && now - this.requestedSince >= OPEN_TIMEOUT_NANOS) {
            this.retire();
        }
        this.service();
    }

    private void sendClose(final long opening) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:player_inventory_screen_close_v1");
        packet.write(PlayerInventoryScreenClose.TYPE, new PlayerInventoryScreenClose(opening));
        packet.send(BedrockProtocol.class);
    }

    private void service() {
        if (requests().isWaitingForDragClose()) return;
        final InventoryTracker inventory = this.inventory();
        // The native screen is bound to an older or withdrawn opening, so it is handled as a
        // temporary inventory and closed if idle.
        if (this.nativeOpening != 0L && inventory.getCurrentContainer() instanceof InventoryContainer
            && (!this.requested || this.nativeOpening != this.latestOpening)) {
            requests().openPlayerInventoryTemporarily();
            requests().closeTemporaryInventoryIfIdle();
            return;
        }
        // There is nothing to do when there is no request, an open was already sent for this
        // opening, or a close is pending.
        if (!this.requested || this.inFlight == this.latestOpening || inventory.getPendingCloseContainer() != null) return;
        if (!this.enabled() || requests().isRecovering()) {
            this.retire();
            return;
        }
        // A non-inventory screen or a different container takes priority, so the request is
        // retired.
        if (inventory.isNonInventoryScreenOpen()
            || inventory.getCurrentContainer() != null && !(inventory.getCurrentContainer() instanceof InventoryContainer)) {
            this.retire();
            return;
        }
        requests().keepPlayerInventoryOpen();
        if (inventory.getCurrentContainer() instanceof InventoryContainer) {
            // The recipe book goes out once per opening and inventory, not on every tick.
            final boolean fresh = this.nativeOpening != this.latestOpening || this.nativeGeneration != inventory.currentContainerGeneration();
            this.nativeOpening = this.latestOpening;
            this.nativeInventory = inventory;
            this.nativeGeneration = inventory.currentContainerGeneration();
            if (fresh) PlayerInventoryPackets.present(this.user(), this.latestOpening, this.nativeGeneration, 1L, "");
            ready();
            return;
        }
        // inFlight is set even when nothing is sent, so later service calls return early at the
        // check above instead of retrying every time.
        final boolean send = this.inFlight != 0L || requests().beginInventoryOpen();
        this.inFlight = this.latestOpening;
        this.inFlightSince = this.clock.getAsLong();
        if (!send) return;
        sendOpen();
    }

    private boolean acceptsInventoryKey() {
        // The first open may always be sent; later ones need 200 ms since the previous one.
        return !this.openSent || this.clock.getAsLong() - this.openSentAt >= OPEN_REPEAT_NANOS;
    }

    private void sendOpen() {
        this.openSent = true;
        this.openSentAt = this.clock.getAsLong();
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, this.user());
        // Payload order is the action byte, the client player's runtime id, and then no position.
        packet.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.OpenInventory.getValue());
        packet.write(BedrockTypes.UNSIGNED_VAR_LONG, this.user().get(EntityTracker.class).getClientPlayer().runtimeId());
        packet.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
        packet.sendToServer(BedrockProtocol.class);
    }

    public void presentationSettled(final long opening) {
        if (this.requested && opening == this.latestOpening && this.nativeOpening == opening) {
            this.ready();
        }
    }

    private void ready() {
        // Only deferred requests get a ready message, once per opening, and only while the ready
        // channel is supported.
        if (!this.deferred || this.readyOpening == this.latestOpening || !this.deferredEnabled()) return;
        final NativePlayerRecipeState presentation = user().get(NativePlayerRecipeState.class);
        if (presentation != null && presentation.awaitsPublication(latestOpening)) {
            // Ready is reported once the recipe state has been published for this opening.
            return;
        }
        this.readyOpening = this.latestOpening;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:player_inventory_screen_ready_v1");
        packet.write(PlayerInventoryScreenReady.TYPE, new PlayerInventoryScreenReady(this.latestOpening));
        packet.send(BedrockProtocol.class);
    }

    private void closePresentation() {
        final NativePlayerRecipeState presentation = this.user().get(NativePlayerRecipeState.class);
        if (presentation != null) presentation.closePlayer(this.latestOpening);
    }

    private InventoryTracker inventory() {return this.user().get(InventoryTracker.class);}

    private InventoryRequestTracker requests() {return this.user().get(InventoryRequestTracker.class);}
}
