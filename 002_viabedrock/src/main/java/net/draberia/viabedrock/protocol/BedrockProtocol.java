/*
 * Wires the Bedrock translation into ViaVersion. registerPackets first lets each packet group add
 * its own handlers, then handles two client packets itself: custom click actions, which go to the
 * cartography, form or data-driven UI responders, and custom payloads, whose channel name picks
 * the storage or packet group that takes the data. init gives each connection its own storages,
 * and the handlers look them up by class. One shared daemon thread, started by the first
 * registerPackets, runs the chunk tracker task every 50 ms and posts each live connection's
 * entity, HUD, shape and screen tick onto that connection's event loop. kickForIllegalState is the
 * common exit: it logs, sends a disconnect in the play state and closes the channel.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.AbstractProtocol;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.exception.InformativeException;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.draberia.viabedrock.api.model.CommandMinecartEdit;
import net.draberia.viabedrock.api.model.HoveredActor;
import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.NativeActorAttack;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.PlayerBlockUse;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.StructureBlockSettings;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.container.block.CartographyContainer;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.packet.BossEventPackets;
import net.draberia.viabedrock.protocol.packet.CameraPackets;
import net.draberia.viabedrock.protocol.packet.CommandMinecartPackets;
import net.draberia.viabedrock.protocol.packet.ContainerPackets;
import net.draberia.viabedrock.protocol.packet.CookingPackets;
import net.draberia.viabedrock.protocol.packet.CraftingDataPackets;
import net.draberia.viabedrock.protocol.packet.DataDrivenUiPackets;
import net.draberia.viabedrock.protocol.packet.EntityPackets;
import net.draberia.viabedrock.protocol.packet.FogPackets;
import net.draberia.viabedrock.protocol.packet.FormPackets;
import net.draberia.viabedrock.protocol.packet.HudPackets;
import net.draberia.viabedrock.protocol.packet.InventoryPackets;
import net.draberia.viabedrock.protocol.packet.MapPackets;
import net.draberia.viabedrock.protocol.packet.MatchmakingPackets;
import net.draberia.viabedrock.protocol.packet.PassengerOfBlockPackets;
import net.draberia.viabedrock.protocol.packet.PlayerInventoryPackets;
import net.draberia.viabedrock.protocol.packet.PlayerListPackets;
import net.draberia.viabedrock.protocol.packet.PlayerPackets;
import net.draberia.viabedrock.protocol.packet.PositionTrackingPackets;
import net.draberia.viabedrock.protocol.packet.PrimitiveShapePackets;
import net.draberia.viabedrock.protocol.packet.ResourcePackPackets;
import net.draberia.viabedrock.protocol.packet.RespawnPackets;
import net.draberia.viabedrock.protocol.packet.SoundPackets;
import net.draberia.viabedrock.protocol.packet.StructureBlockPackets;
import net.draberia.viabedrock.protocol.packet.TextPackets;
import net.draberia.viabedrock.protocol.packet.TrimDataPackets;
import net.draberia.viabedrock.protocol.packet.WorldPackets;
import net.draberia.viabedrock.protocol.storage.BossBarStorage;
import net.draberia.viabedrock.protocol.storage.HudTextStorage;
import net.draberia.viabedrock.protocol.storage.ScoreboardStorage;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.CookingRecipeStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.DataDrivenUiStorage;
import net.draberia.viabedrock.protocol.storage.EntityPropertyTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.FogStorage;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.MapTracker;
import net.draberia.viabedrock.protocol.storage.MatchmakingQueue;
import net.draberia.viabedrock.protocol.storage.NativeToastQueue;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.storage.PlayerModeStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerWaypointTracker;
import net.draberia.viabedrock.protocol.storage.PositionTrackingStorage;
import net.draberia.viabedrock.protocol.storage.PrimitiveShapeTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.SkinChangeStorage;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.task.ChunkTrackerTickTask;

/**
 * Translates between a Bedrock server and the Java client: Bedrock packets from the server become
 * Java packets and payloads for the client, and the client's packets become Bedrock packets.
 */
public class BedrockProtocol extends AbstractProtocol<ClientboundBedrockPackets, ClientboundPackets26_3, ServerboundPackets26_3, ServerboundBedrockPackets> {

    /**
     * Built once when the class is initialized and shared by every connection; the
     * BedrockMappingData constructor throws if mappings.json is missing or unreadable, so such a
     * failure stops the class from loading.
     */
    public static final BedrockMappingData MAPPINGS = new BedrockMappingData();

    /**
     * 1000 ms / 50 ms gives the 20 ticks a second that both scheduled tasks run at.
     */
    private static final long TICK_MILLIS = 50L;
    /**
     * Shared by all protocol instances; null until the first startTicking call creates it.
     */
    private static ScheduledExecutorService ticker;

    @Override
    protected void registerPackets() {
        // Each group adds its handlers to this protocol before the two serverbound handlers below,
        // which pass work back to several of these groups.
        TrimDataPackets.register(this);
        WorldPackets.register(this);
        ContainerPackets.register(this);
        CookingPackets.register(this);
        InventoryPackets.register(this);
        CraftingDataPackets.register(this);
        StructureBlockPackets.register(this);
        CommandMinecartPackets.register(this);
        DataDrivenUiPackets.register(this);
        MatchmakingPackets.register(this);
        PlayerListPackets.register(this);
        PrimitiveShapePackets.register(this);
        MapPackets.register(this);
        PositionTrackingPackets.register(this);
        EntityPackets.register(this);
        PassengerOfBlockPackets.register(this);
        PlayerPackets.register(this);
        CameraPackets.register(this);
        FormPackets.register(this);
        ResourcePackPackets.register(this);
        SoundPackets.register(this);
        FogPackets.register(this);
        BossEventPackets.register(this);
        TextPackets.register(this);
        RespawnPackets.register(this);

        // The client answers forms with custom click actions on the translator's identifiers; the
        // payload is a length-prefixed optional tag.
        this.registerServerbound(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, null, wrapper -> {
            final String id = wrapper.read(Types.STRING);
            // The payload's length prefix is read and dropped, because the optional tag read next
            // carries its own structure.
            wrapper.read(Types.VAR_INT);
            final Tag payload = wrapper.read(Types.OPTIONAL_TAG);
            // An absent payload, or one that is not a compound, becomes null, so every responder
            // below gets either a compound or null.
            final CompoundTag data = payload instanceof final CompoundTag compound ? compound : null;
            // The prefix is checked before the form and UI responders, so a cartography name
            // answer never reaches them.
            if (id.startsWith(CartographyContainer.NAME_RESPONSE_PREFIX)) {
                // The map name dialog of the open cartography table.
                wrapper.cancel();
                // If the open container is no longer a cartography table, the answer is dropped;
                // the packet was already cancelled.
                if (wrapper.user().get(InventoryTracker.class).getCurrentContainer() instanceof final CartographyContainer cartography) {
                    cartography.handleNameResponse(id, data);
                }
            } else if (!FormPackets.handleResponse(wrapper, id, data) && !DataDrivenUiPackets.handleResponse(wrapper, id, data)) {
                wrapper.cancel();
            }
        });

        // The client registers the custom payload channels it listens on; they have no Bedrock
        // counterpart.
        this.registerServerbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, null, wrapper -> {
            // Cancelled before any branch, so no channel, known or unknown, is passed on
            // unchanged; the branches below only read the payload.
            wrapper.cancel();
            final String channel = wrapper.read(Types.STRING);
            // Register and unregister share one layout, and this flag decides whether the names
            // are added or removed.
            final boolean register = channel.equals("minecraft:register");
            if (register || channel.equals("minecraft:unregister")) {
                // The remaining bytes are UTF-8 names separated by NUL. Empty entries are dropped,
                // so "\0a:b" splits into ["", "a:b"] and yields ["a:b"].
                final List<String> channels = Arrays.stream(new String(wrapper.read(Types.REMAINING_BYTES), StandardCharsets.UTF_8).split("\0"))
                    .filter(name -> !name.isEmpty())
                    .toList();
                // Put by init and fetched here without a null check.
                final ChannelStorage storage = wrapper.user().get(ChannelStorage.class);
                if (register) {
                    storage.addChannels(channels);
                } else {
                    storage.removeChannels(channels);
                    // A client that no longer sends its raw input has its input taken from its moves again.
                    final PlayerInputStorage input = wrapper.user().get(PlayerInputStorage.class);
                    // The raw input is withdrawn only when PlayerInput.CHANNEL is among the
                    // removed names.
                    if (input != null && channels.contains(PlayerInput.CHANNEL)) input.withdrawRawInput();
                }
                // The screen request channels are offered to the client only while it listens for the answers.
                final PlayerInventoryScreenTracker screens = wrapper.user().get(PlayerInventoryScreenTracker.class);
                // These three refreshes run after both register and unregister, once the channel
                // set has been updated.
                if (screens != null) screens.refreshCapability();
                PlayerInventoryPackets.refreshRecipeState(wrapper.user());
                SkinChangeStorage.refreshCapability(wrapper.user());
                // A client that begins to listen learns the actors it has missed.
                if (register) wrapper.user().get(EntityTracker.class).sendNativeActors();
            } else if (channel.equals(NativeUiContext.CHANNEL)) {
                // The client confirms the UI program it built; a malformed confirmation withdraws it.
                NativeUiContext.Confirmation confirmation;
                try {
                    // A read that fails with InformativeException is turned into a withdrawal, so
                    // the storage is always given a confirmation.
                    confirmation = wrapper.read(NativeUiContext.Confirmation.TYPE);
                } catch (final InformativeException malformed) {
                    confirmation = NativeUiContext.Confirmation.withdrawal();
                }
                final ResourcePackStorage packs = wrapper.user().get(ResourcePackStorage.class);
                // The context is stored only when the connection has a ResourcePackStorage, but
                // the recipe state below is refreshed either way.
                if (packs != null) packs.setNativeUiContext(confirmation);
                PlayerInventoryPackets.refreshRecipeState(wrapper.user());
            } else if (channel.equals(PlayerPrediction.CHANNEL)) {
                // The client's prediction for its latest input frame waits for the next input; a
                // malformed one drops the waiting prediction too.
                final PlayerPredictionStorage predictions = wrapper.user().get(PlayerPredictionStorage.class);
                try {
                    // A well-formed prediction is recorded. A malformed one discards the
                    // prediction that was pending, so no stale frame is matched to the next input.
                    predictions.record(wrapper.read(PlayerPrediction.TYPE));
                } catch (final InformativeException malformed) {
                    predictions.discardPending();
                }
            } else if (channel.equals(CommandMinecartEdit.CHANNEL)) {
                // An edit made in the command minecart screen becomes the Bedrock command block update.
                CommandMinecartPackets.handleNativeEdit(wrapper.user(), wrapper.read(CommandMinecartEdit.TYPE));
            } else if (channel.equals(PlayerInventoryScreenRequest.CHANNEL) || channel.equals(PlayerInventoryScreenRequest.DEFERRED_CHANNEL)) {
                // On the deferred channel the client waits for the ready message before showing the screen.
                final PlayerInventoryScreenRequest request = wrapper.read(PlayerInventoryScreenRequest.TYPE);
                final PlayerInventoryScreenTracker screens = wrapper.user().get(PlayerInventoryScreenTracker.class);
                // The second argument is true only for the deferred channel.
                if (screens != null) screens.request(request, channel.equals(PlayerInventoryScreenRequest.DEFERRED_CHANNEL));
            } else if (channel.equals(StructureBlockSettings.CHANNEL)) {
                // A structure block settings payload goes to StructureBlockPackets together with
                // its connection.
                StructureBlockPackets.handleNativeSettings(wrapper.user(), wrapper.read(StructureBlockSettings.TYPE));
            } else if (channel.equals(NativeSkinChange.CHANNEL)) {
                final NativeSkinChange fragment = wrapper.read(NativeSkinChange.TYPE);
                final SkinChangeStorage skins = wrapper.user().get(SkinChangeStorage.class);
                // The fragment is dropped when the connection has no SkinChangeStorage.
                if (skins != null) skins.accept(fragment);
            } else if (channel.equals(MatchmakingPackets.EXIT_CHANNEL)) {
                // The exit channel carries no data that is read here; only the connection is
                // passed on.
                MatchmakingPackets.handleExit(wrapper.user());
            } else if (channel.equals(ItemUsePrediction.CHANNEL)) {
                // PlayerInputStorage is fetched without a null check here, as in the next two
                // branches.
                wrapper.user().get(PlayerInputStorage.class).recordItemUsePrediction(wrapper.read(ItemUsePrediction.TYPE));
            } else if (channel.equals(BlockUsePrediction.CHANNEL) || channel.equals(BlockUsePrediction.AIR_CHANNEL)) {
                // Both channels are recorded the same way; the air channel only switches the
                // reader to AIR_TYPE.
                wrapper.user().get(PlayerInputStorage.class).recordBlockUsePrediction(
                    wrapper.read(channel.equals(BlockUsePrediction.AIR_CHANNEL) ? BlockUsePrediction.AIR_TYPE : BlockUsePrediction.TYPE));
            } else if (channel.equals(PlayerBlockUse.CHANNEL)) {
                wrapper.user().get(PlayerInputStorage.class).recordBlockUse(wrapper.read(PlayerBlockUse.TYPE));
            } else if (channel.equals(PlayerInput.CHANNEL)) {
                wrapper.user().get(PlayerInputStorage.class).recordRawInput(wrapper.read(PlayerInput.TYPE));
            } else if (channel.equals(VehiclePrediction.CHANNEL)) {
                // As the player's prediction: a malformed one drops the waiting one too.
                final VehiclePredictionStorage vehicles = wrapper.user().get(VehiclePredictionStorage.class);
                try {
                    // On InformativeException the pending vehicle prediction is discarded, as in
                    // the player prediction branch above.
                    vehicles.record(wrapper.read(VehiclePrediction.TYPE));
                } catch (final InformativeException malformed) {
                    vehicles.discardPending();
                }
            } else if (channel.equals(NativeContainerAction.CHANNEL)) {
                // Native container actions, attacks and hovered actors each go to the group that
                // owns that state.
                ContainerPackets.handleNativeAction(wrapper.user(), wrapper.read(NativeContainerAction.TYPE));
            } else if (channel.equals(NativeActorAttack.CHANNEL)) {
                EntityPackets.handleNativeAttack(wrapper.user(), wrapper.read(NativeActorAttack.TYPE));
            } else if (channel.equals(HoveredActor.CHANNEL)) {
                EntityPackets.handleHoveredActor(wrapper.user(), wrapper.read(HoveredActor.TYPE));
            } else if (!PlayerInventoryPackets.handle(wrapper.user(), channel, wrapper)) {
                // The native furnace screen's actions.
                CookingPackets.handle(wrapper.user(), channel, wrapper);
            }
        });

        // Called at the end of every registration; startTicking returns early after the first
        // call, so there is one ticker no matter how many protocol instances exist.
        startTicking();
    }

    @Override
    public void init(final UserConnection user) {
        // One fresh instance of each storage per connection. The handlers above fetch
        // ChannelStorage, EntityTracker, InventoryTracker, PlayerPredictionStorage,
        // VehiclePredictionStorage and PlayerInputStorage without a null check, so those must be
        // put here.
        user.put(new ChannelStorage());
        user.put(new EntityTracker(user));
        user.put(new EntityPropertyTracker(user));
        user.put(new GameSessionStorage());
        user.put(new GameRulesStorage());
        user.put(new MapTracker());
        user.put(new PositionTrackingStorage(user));
        user.put(new MatchmakingQueue());
        user.put(new InventoryTracker(user));
        user.put(new InventoryRequestTracker(user));
        user.put(new NativeContainerUiState());
        user.put(new PlayerInventoryScreenTracker(user));
        user.put(new PlayerPredictionStorage());
        user.put(new CraftingDataTracker(user));
        user.put(new CookingRecipeStorage());
        user.put(new DataDrivenUiStorage());
        user.put(new NativeToastQueue());
        user.put(new PlayerListStorage());
        user.put(new PrimitiveShapeTracker(user));
        user.put(new PlayerModeStorage());
        user.put(new PlayerWaypointTracker(user));
        user.put(new PlayerInputStorage(user));
        user.put(new VehiclePredictionStorage(user));
        user.put(new FogStorage(user));
        user.put(new BossBarStorage());
        user.put(new HudTextStorage());
        user.put(new ScoreboardStorage());
    }

    /**
     * Disconnects a connection whose translation state broke, telling the player why.
     */
    public static void kickForIllegalState(final UserConnection user, final String reason) {
        // Delegates with a null cause; Logger.log accepts a null throwable.
        kickForIllegalState(user, reason, null);
    }

    public static void kickForIllegalState(final UserConnection user, final String reason, final Throwable cause) {
        // Logged at SEVERE before anything is sent, so the reason is recorded even if sending or
        // closing fails.
        logger().log(Level.SEVERE, "Disconnecting a connection in an illegal state: " + reason, cause);
        // The DISCONNECT built here is a play-state packet. In any other server state only the
        // channel close below happens.
        if (user.getProtocolInfo().getServerState() == State.PLAY) {
            final PacketWrapper disconnect = PacketWrapper.create(ClientboundPackets26_3.DISCONNECT, user);
            // The reason is written as a plain string tag, which is shown to the player as the
            // disconnect text.
            disconnect.write(Types.TAG, new StringTag(reason));
            // Sent on behalf of this protocol, so this protocol does not translate the packet
            // again on its way to the client.
            disconnect.send(BedrockProtocol.class);
        }
        // The channel may be null, for example on a connection without a network channel; then
        // only the log happens.
        if (user.getChannel() != null) {
            user.getChannel().close();
        }
    }

    private static Logger logger() {
        // Falls back to a logger named "ViaBedrock" when no platform is set, so a kick still gets
        // logged.
        return ViaBedrock.getPlatform() != null ? ViaBedrock.getPlatform().getLogger() : Logger.getLogger("ViaBedrock");
    }

    /**
     * Ticks the chunk trackers and the entities of all connections 20 times a second, once for
     * all protocol instances.
     */
    private static synchronized void startTicking() {
        // The method is synchronized, so the null check and the creation below act as one step and
        // two threads cannot create two tickers.
        if (ticker != null) {
            return;
        }
        // A daemon thread does not keep the JVM alive once everything else has stopped.
        ticker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "ViaBedrock tick");
            thread.setDaemon(true);
            return thread;
        });
        // Both tasks share the single thread, so they never overlap. Each first runs 50 ms after
        // scheduling, and a slow chunk tick delays the entity posting.
        ticker.scheduleAtFixedRate(new ChunkTrackerTickTask(), TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
        ticker.scheduleAtFixedRate(BedrockProtocol::tickEntities, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Posts the tick of each connection's entities, HUD and shapes to its own event loop.
     */
    private static void tickEntities() {
        // Covers every connection ViaVersion manages. Connections without an EntityTracker, such
        // as ones this init never ran for, are skipped below, and so are inactive channels.
        for (final UserConnection user : Via.getManager().getConnectionManager().getConnections()) {
            final EntityTracker entities = user.get(EntityTracker.class);
            if (entities == null || !user.getChannel().isActive()) {
                continue;
            }
            try {
                // Running on the connection's own event loop keeps the tick on the same thread as
                // that connection's packet handling, so its storages are never touched by two
                // threads at once.
                user.getChannel().eventLoop().execute(() -> {
                    try {
                        entities.tick();
                        HudPackets.tick(user);
                        final PrimitiveShapeTracker shapes = user.get(PrimitiveShapeTracker.class);
                        if (shapes != null) shapes.tick();
                        final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);
                        // The screen tracker gets the current monotonic time in nanoseconds, not
                        // wall-clock time.
                        if (screens != null) screens.tick(System.nanoTime());
                    } catch (final Throwable e) {
                        // Any failure kicks only this connection; the loop goes on ticking the
                        // others.
                        kickForIllegalState(user, "Error ticking entities. See console for details.", e);
                    }
                });
            } catch (final RejectedExecutionException ignored) {
                // Event loop is shutting down
            }
        }
    }

}
