package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.AbstractProtocol;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.packet.TrimDataPackets;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.MapTracker;
import net.draberia.viabedrock.protocol.storage.MatchmakingQueue;
import net.draberia.viabedrock.protocol.task.ChunkTrackerTickTask;

/**
 * Translates between a Bedrock server and the Java client: Bedrock packets from the server become
 * Java packets and payloads for the client, and the client's packets become Bedrock packets.
 */
public class BedrockProtocol extends AbstractProtocol<ClientboundBedrockPackets, ClientboundPackets26_3, ServerboundPackets26_3, ServerboundBedrockPackets> {

    public static final BedrockMappingData MAPPINGS = new BedrockMappingData();

    private static final long TICK_MILLIS = 50L;
    private static ScheduledExecutorService ticker;

    @Override
    protected void registerPackets() {
        TrimDataPackets.register(this);

        // The client registers the custom payload channels it listens on; they have no Bedrock
        // counterpart.
        this.registerServerbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, null, wrapper -> {
            wrapper.cancel();
            final String channel = wrapper.read(Types.STRING);
            final boolean register = channel.equals("minecraft:register");
            if (register || channel.equals("minecraft:unregister")) {
                final List<String> channels = Arrays.stream(new String(wrapper.read(Types.REMAINING_BYTES), StandardCharsets.UTF_8).split("\0"))
                    .filter(name -> !name.isEmpty())
                    .toList();
                final ChannelStorage storage = wrapper.user().get(ChannelStorage.class);
                if (register) {
                    storage.addChannels(channels);
                } else {
                    storage.removeChannels(channels);
                }
            }
        });

        startTicking();
    }

    @Override
    public void init(final UserConnection user) {
        user.put(new ChannelStorage());
        user.put(new GameSessionStorage());
        user.put(new GameRulesStorage());
        user.put(new MapTracker());
        user.put(new MatchmakingQueue());
    }

    /**
     * Disconnects a connection whose translation state broke, telling the player why.
     */
    public static void kickForIllegalState(final UserConnection user, final String reason) {
        kickForIllegalState(user, reason, null);
    }

    public static void kickForIllegalState(final UserConnection user, final String reason, final Throwable cause) {
        logger().log(Level.SEVERE, "Disconnecting a connection in an illegal state: " + reason, cause);
        if (user.getProtocolInfo().getServerState() == State.PLAY) {
            final PacketWrapper disconnect = PacketWrapper.create(ClientboundPackets26_3.DISCONNECT, user);
            disconnect.write(Types.TAG, new StringTag(reason));
            disconnect.send(BedrockProtocol.class);
        }
        if (user.getChannel() != null) {
            user.getChannel().close();
        }
    }

    private static Logger logger() {
        return ViaBedrock.getPlatform() != null ? ViaBedrock.getPlatform().getLogger() : Logger.getLogger("ViaBedrock");
    }

    /**
     * Ticks the chunk trackers of all connections 20 times a second, once for all protocol
     * instances.
     */
    private static synchronized void startTicking() {
        if (ticker != null) {
            return;
        }
        ticker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "ViaBedrock tick");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(new ChunkTrackerTickTask(), TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

}
