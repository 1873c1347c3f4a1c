/*
 * Chooses which vehicle, if any, the client may predict and tags that choice with an epoch in a
 * VehiclePredictionContext sent on the vehicle_prediction_context channel. refresh recomputes the
 * vehicle, raises the epoch when the vehicle changes or is invalidated, and sends the context
 * whenever it differs from the one last published. record keeps the newest prediction that carries
 * the current context. take hands that prediction out once, and only when it lines up with the
 * player frame, the vehicle and the loaded chunks.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.api.model.entity.AbstractHorseEntity;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.model.entity.LivingEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;

public final class VehiclePredictionStorage extends StoredObject {
    private Entity vehicle;
    /**
     * Epoch 0 with no identity; published starts null, so the first enabled refresh sends it.
     */
    private VehiclePredictionContext context = new VehiclePredictionContext(0, null);
    private VehiclePredictionContext published;
    private VehiclePrediction pending;
    /**
     * This is not reset when the epoch changes, so frame ids must keep rising across contexts to
     * be accepted.
     */
    private long lastFrame = -1;
    /**
     * Set once the epoch reaches Long.MAX_VALUE. From then on no vehicle is chosen and the epoch
     * stays at the maximum.
     */
    private boolean exhausted;

    public VehiclePredictionStorage(final UserConnection user) {
        super(user);
    }

    /**
     * Needs both sides in PLAY, native actors joined, the context channel, an identity channel and
     * the input permissions channel.
     */
    public boolean enabled() {
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        final EntityTracker tracker = this.user().get(EntityTracker.class);
        return this.user().getProtocolInfo().getClientState() == State.PLAY
            && this.user().getProtocolInfo().getServerState() == State.PLAY
            && tracker != null
            && tracker.nativeActorsJoined()
            && channels != null
            && channels.hasChannel("viabedrock:vehicle_prediction_context")
            && NativeActorMessage.hasIdentityChannel(channels::hasChannel)
            && channels.hasChannel("viabedrock:input_permissions");
    }

    public VehiclePredictionContext context() {
        return this.context;
    }

    public void refresh() {
        this.refresh(false);
    }

    public void invalidate(final Entity entity) {
        // Forces a new epoch even when the vehicle is unchanged, if the tracked vehicle or the
        // client player itself changed.
        if (entity == this.vehicle || entity instanceof ClientPlayerEntity) {
            this.refresh(true);
        }
    }

    public void sendSnapshot() {
        // Forgetting the published context makes refresh send the current one again if it is
        // enabled, even when unchanged.
        this.published = null;
        this.refresh();
    }

    private void refresh(final boolean invalidate) {
        final Entity current = this.eligibleVehicle();
        // For example, at epoch 5 on vehicle A a dismount makes current null, so the context
        // becomes epoch 6 with no identity and any pending prediction is dropped.
        if (current != this.vehicle || invalidate) {
            this.pending = null;
            if (this.context.epoch() == Long.MAX_VALUE) {
                this.exhausted = true;
            }
            this.vehicle = this.exhausted ? null : current;
            final long epoch = this.exhausted ? Long.MAX_VALUE : this.context.epoch() + 1;
            // Without a snapshot the context has no identity even though a vehicle is still
            // tracked.
            final NativeActorMessage.Snapshot snapshot = this.vehicle != null ? this.vehicle.nativeActorSnapshot() : null;
            this.context = new VehiclePredictionContext(epoch, snapshot == null ? null : new VehiclePredictionContext.Identity(
                this.vehicle.javaId(),
                this.vehicle.javaUuid(),
                snapshot.lifetime(),
                this.vehicle.runtimeId(),
                this.vehicle.uniqueId()
            ));
        }
        // published mirrors what the client was last sent, so an unchanged context is not sent
        // again.
        if (this.enabled() && !this.context.equals(this.published)) {
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
            packet.write(Types.STRING, "viabedrock:vehicle_prediction_context");
            packet.write(VehiclePredictionContext.TYPE, this.context);
            packet.send(BedrockProtocol.class);
            this.published = this.context;
        }
        // Forgetting the published context while disabled makes re-enabling send it again.
        if (!this.enabled()) {
            this.published = null;
        }
    }

    private Entity eligibleVehicle() {
        final EntityTracker tracker = this.user().get(EntityTracker.class);
        final ClientPlayerEntity player = tracker != null ? tracker.getClientPlayer() : null;
        // Prediction needs a spawned, living, non-spectator player with a position, no dimension
        // change in progress, permission to report predictions, and a loaded chunk section.
        if (!this.enabled() || this.exhausted || player == null || player.position() == null || !player.isInitiallySpawned()
            || player.isDead() || player.dimensionChangeInfo() != null || !player.canReportVehiclePrediction()
            || player.javaGameMode() == GameMode.SPECTATOR
            || this.user().get(ChunkTracker.class).isInUnloadedChunkSection(player.position())) {
            return null;
        }
        final Entity candidate = tracker.getEntityByRid(player.mountEntityRuntimeId());
        // The candidate must map back to itself through its unique id, must not be riding
        // anything, and must have the player as its first passenger.
        if (candidate == null || candidate.position() == null || tracker.getEntityByUid(candidate.uniqueId()) != candidate
            || candidate.mountEntityRuntimeId() != -1L
            || candidate.passengers().isEmpty() || candidate.passengers().getFirst() != player.uniqueId()) {
            return null;
        } else if (candidate.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_BOAT)
            || candidate instanceof final AbstractHorseEntity horse && horse.isClientPredicted()) {
            if (candidate instanceof final LivingEntity living && living.isDead()) return null;
            return this.user().get(ChunkTracker.class).isInUnloadedChunkSection(candidate.position()) ? null : candidate;
        }
        return null;
    }

    public void record(final VehiclePrediction prediction) {
        // Refreshes first so the comparison uses the current context. A stale context or a frame
        // id not above the last one is ignored, and a newer frame replaces the pending one.
        this.refresh();
        if (this.vehicle == null || !prediction.context().equals(this.context) || prediction.frameId() <= this.lastFrame) {
            return;
        }
        this.lastFrame = prediction.frameId();
        this.pending = prediction;
    }

    public void discardPending() {
        this.pending = null;
    }

    public VehiclePrediction take(final Entity vehicle, final PlayerPrediction playerFrame) {
        this.refresh();
        final VehiclePrediction frame = this.pending;
        // The pending frame is used up whether or not it is returned.
        this.pending = null;
        if (frame == null || playerFrame == null || frame.frameId() != playerFrame.frameId()
            || vehicle != this.vehicle || !frame.context().equals(this.context) || !frame.matches(vehicle.javaPosition())) {
            return null;
        }
        final ChunkTracker chunks = this.user().get(ChunkTracker.class);
        // Both the vehicle's position and the predicted position raised by the eye offset must lie
        // in loaded sections.
        return chunks.isInUnloadedChunkSection(vehicle.position())
            || chunks.isInUnloadedChunkSection(frame.position().add(0.0f, vehicle.eyeOffset(), 0.0f)) ? null : frame;
    }
}
