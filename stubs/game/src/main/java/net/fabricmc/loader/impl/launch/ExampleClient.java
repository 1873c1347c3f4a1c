// Stand-in for the loader's client launcher, as the README's start command runs it: starts the mods through their fabric.mod.json, does the host mod's part for one Bedrock connection on an embedded channel, feeds it a file of Bedrock packets and prints what was done.
package net.fabricmc.loader.impl.launch;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.netty.PacketCodec;
import net.draberia.viabedrock.platform.ViaBedrockConfig;
import net.draberia.viabedrock.platform.ViaBedrockPlatform;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.TrimDataStorage;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundConfigurationChannelEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon;
import net.fabricmc.fabric.impl.networking.client.ClientPlayNetworkAddon;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.scores.PlayerTeam;

public final class ExampleClient {
    /** The packet file when neither an argument nor this system property names one, relative to the working directory. */
    public static final String PACKETS = "example/bedrock-packets.txt";
    public static final String PACKETS_PROPERTY = "bedrock.packets";

    private static BedrockProtocol protocol;

    private ExampleClient() {
    }

    public static void main(final String[] args) throws Exception {
        final Path packets = Path.of(args.length > 0 ? args[0] : System.getProperty(PACKETS_PROPERTY, PACKETS));
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        final FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.load(classLoader);
        for (final FabricLoaderImpl.Mod mod : loader.mods()) {
            System.out.println("mod " + mod.id() + ": main " + mod.entrypoints("main") + ", client " + mod.entrypoints("client") + ", mixins " + mod.mixins());
        }
        final int blocksBefore = BuiltInRegistries.BLOCK.size();
        loader.start();

        System.out.println("blocks registered: " + (BuiltInRegistries.BLOCK.size() - blocksBefore));
        for (final FabricLoaderImpl.Mod mod : loader.mods()) {
            for (final Block block : BuiltInRegistries.BLOCK) {
                final Identifier id = BuiltInRegistries.BLOCK.getKey(block);
                if (id.getNamespace().equals(mod.id())) {
                    System.out.println("  block " + id + " (" + block.getStateDefinition().getPossibleStates().size() + " states)");
                }
            }
        }
        for (final PayloadTypeRegistryImpl<?> registry : new PayloadTypeRegistryImpl<?>[]{
            PayloadTypeRegistryImpl.CLIENTBOUND_CONFIGURATION, PayloadTypeRegistryImpl.SERVERBOUND_CONFIGURATION,
            PayloadTypeRegistryImpl.CLIENTBOUND_PLAY, PayloadTypeRegistryImpl.SERVERBOUND_PLAY
        }) {
            System.out.println("payload types, " + registry.name() + ": " + registry.ids().stream().map(Identifier::toString).sorted().toList());
        }
        System.out.println("configuration receivers: " + ClientConfigurationNetworkAddon.globalReceivers().stream().map(Identifier::toString).sorted().toList());
        final Map<String, Event<?>> events = Map.of(
            "client tick start", ClientTickEvents.START_CLIENT_TICK,
            "client tick end", ClientTickEvents.END_CLIENT_TICK,
            "play init", ClientPlayConnectionEvents.INIT,
            "play join", ClientPlayConnectionEvents.JOIN,
            "play disconnect", ClientPlayConnectionEvents.DISCONNECT,
            "configuration init", ClientConfigurationConnectionEvents.INIT,
            "configuration disconnect", ClientConfigurationConnectionEvents.DISCONNECT,
            "configuration channel register", ServerboundConfigurationChannelEvents.REGISTER
        );
        events.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .forEach(event -> System.out.println("listeners, " + event.getKey() + ": " + event.getValue().listenerCount()));
        for (final SettingGroup group : ViaFabricPlus.api().settings().groups()) {
            final JsonObject values = new JsonObject();
            group.write(values);
            System.out.println("settings " + group.id() + ": " + values);
        }

        loadTranslation(loader, classLoader);
        final var reserved = BedrockProtocol.MAPPINGS.getReservedJavaBlocks();
        System.out.println("translator loaded; block states the mods reserved in its mappings: " + (reserved == null ? 0 : reserved.states().size()));

        System.out.println("connecting to a Bedrock server (" + BedrockProtocolVersion.BEDROCK_LATEST + ") through the translator");
        final Session session = Session.open();
        System.out.println("packets from " + packets + ":");
        for (final byte[] packet : read(packets)) {
            try {
                session.receive(packet);
            } catch (final RuntimeException e) {
                // As the game does on a packet it can't read: the connection is closed with the error.
                System.out.println("    the packet failed: " + e + "; connection closed");
                break;
            }
        }
        final TrimDataStorage trims = ViaFabricPlus.api().userConnection().get(TrimDataStorage.class);
        if (trims != null) {
            System.out.println("the mod reads through the host mod's connection: trim patterns " + trims.patterns() + ", trim materials " + trims.materials());
        }
        System.out.println("custom payloads the mod's receivers got: " + session.received());
        session.close();
        // The host stops the translator's pack server on its way out.
        if (ViaBedrock.getResourcePackServer() != null) {
            ViaBedrock.getResourcePackServer().stop();
        }
        System.out.println("disconnected");
    }

    /**
     * The host's part once the mods have started: the translator gets its platform and settings,
     * and every mod whose main entrypoint class has a static onProtocolTranslationLoaded() is told
     * that the translation is loaded.
     */
    public static void loadTranslation(final FabricLoaderImpl loader, final ClassLoader classLoader) throws ReflectiveOperationException {
        final Logger logger = Logger.getLogger("ViaBedrock");
        ViaBedrock.init(new ViaBedrockPlatform() {
            @Override
            public Logger getLogger() {
                return logger;
            }

            @Override
            public File getServerPacksFolder() {
                // Nothing is cached between runs.
                return null;
            }
        }, new ViaBedrockConfig(ViaBedrockConfig.PackCacheMode.DISABLED));
        protocol = new BedrockProtocol();
        protocol.initialize();
        for (final FabricLoaderImpl.Mod mod : loader.mods()) {
            for (final String name : mod.entrypoints("main")) {
                for (final Method method : Class.forName(name, true, classLoader).getMethods()) {
                    if (method.getName().equals("onProtocolTranslationLoaded") && method.getParameterCount() == 0 && Modifier.isStatic(method.getModifiers())) {
                        method.invoke(null);
                    }
                }
            }
        }
    }

    /**
     * One Bedrock packet a line in hex; spaces are ignored, '#' starts a comment and empty lines
     * are skipped.
     */
    public static List<byte[]> read(final Path file) throws IOException {
        final List<byte[]> packets = new ArrayList<>();
        for (final String line : Files.readAllLines(file)) {
            final int comment = line.indexOf('#');
            final String hex = (comment < 0 ? line : line.substring(0, comment)).replaceAll("\\s", "");
            if (!hex.isEmpty()) {
                packets.add(HexFormat.of().parseHex(hex));
            }
        }
        return packets;
    }

    /**
     * One connection to a Bedrock server as the host mod opens it: the translator works on a user
     * connection whose channel is the game's side, where the game's Connection handler sits and
     * where the translator hands on the client's packets; custom payloads among them go to the
     * loader API's play networking and so to the mods' receivers.
     */
    public static final class Session {
        // The server's side of the pipeline: Bedrock packet headers to packet ids and back.
        private final EmbeddedChannel server = new EmbeddedChannel(new PacketCodec());
        private final Connection connection = new Connection() {
            @Override
            public ProtocolVersion viaFabricPlus$getTargetVersion() {
                return BedrockProtocolVersion.BEDROCK_LATEST;
            }

            @Override
            public UserConnection viaFabricPlus$getUserConnection() {
                return Session.this.user;
            }
        };
        private final EmbeddedChannel channel = new EmbeddedChannel(new GamePackets(), this.connection);
        private final UserConnection user = new UserConnection(this.channel);
        private final Minecraft minecraft = Minecraft.getInstance();
        private ClientPacketListener listener;
        private ClientPlayNetworkAddon networking;
        private final List<Identifier> received = new ArrayList<>();

        private Session() {
        }

        /**
         * Needs {@link #loadTranslation}. The connection starts in the play phase; the client's
         * receivers are registered and announced to the translator.
         */
        public static Session open() {
            final Session session = new Session();
            session.user.getProtocolInfo().getPipeline().add(protocol);
            // As the game's login does: the client's profile has the id the connection keeps for its player.
            session.listener = new ClientPacketListener(session.minecraft, session.connection, null,
                new GameProfile(session.user.get(GameSessionStorage.class).getPlayerUuid(), "Player"), new RegistryAccess());
            session.networking = new ClientPlayNetworkAddon(session.listener, session.minecraft, session::toServer);
            session.user.getProtocolInfo().setState(State.PLAY);
            session.user.getProtocolInfo().setServerProtocolVersion(BedrockProtocolVersion.BEDROCK_LATEST);
            Via.getManager().getConnectionManager().onConnect(session.user);
            session.minecraft.setConnection(session.listener);
            session.networking.init();
            session.networking.join();
            final ChannelStorage channels = session.user.get(ChannelStorage.class);
            System.out.println("the translator knows the client's channels: " + PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.ids().stream()
                .map(Identifier::toString).filter(channels::hasChannel).sorted().toList());
            return session;
        }

        public UserConnection user() {
            return this.user;
        }

        /**
         * The channels of the custom payloads the mods' receivers took, in order.
         */
        public List<Identifier> received() {
            return this.received;
        }

        /**
         * A Bedrock packet from the server, header first, through the translator to the client.
         */
        public void receive(final byte[] bedrock) {
            this.server.writeInbound(Unpooled.wrappedBuffer(bedrock));
            final ByteBuf packet = this.server.readInbound();
            final int id = Types.VAR_INT.readPrimitive(packet.duplicate());
            String name = "unknown";
            for (final ClientboundBedrockPackets type : ClientboundBedrockPackets.values()) {
                if (type.getId() == id) {
                    name = type.getName();
                }
            }
            System.out.println("  from the server: Bedrock packet " + id + " " + name + " (" + bedrock.length + " bytes)");
            if (this.user.transformClientbound(packet)) {
                this.user.sendRawPacket(packet);
            } else {
                packet.release();
                System.out.println("    taken by the translator: nothing of it for the client");
            }
        }

        public void close() {
            this.networking.disconnect();
            Via.getManager().getConnectionManager().onDisconnect(this.user);
            this.minecraft.setConnection(null);
            this.channel.close();
            this.server.close();
        }

        // A custom payload from the client's networking, through the translator to the server.
        private void toServer(final Identifier id, final byte[] data) {
            final ByteBuf packet = Unpooled.buffer();
            Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
            Types.STRING.write(packet, id.toString());
            packet.writeBytes(data);
            System.out.println("  from the client: custom payload " + id);
            if (!this.user.transformServerbound(packet)) {
                packet.release();
                System.out.println("    taken by the translator: nothing of it for the server");
                return;
            }
            this.server.writeOutbound(packet);
            final ByteBuf bedrock = this.server.readOutbound();
            System.out.println("    to the server: " + bedrock.readableBytes() + " bytes");
            bedrock.release();
        }

        /**
         * Stand-in for the game's reading of the packets the translator hands on: a custom
         * payload goes to the play networking, whose receivers the mods registered; player info
         * and teams are applied, and they and the entities added with their data are printed.
         */
        private final class GamePackets extends ChannelInboundHandlerAdapter {
            @Override
            public void channelRead(final ChannelHandlerContext context, final Object message) {
                final ByteBuf packet = (ByteBuf) message;
                try {
                    final int id = Types.VAR_INT.readPrimitive(packet);
                    if (id != ClientboundPackets26_3.CUSTOM_PAYLOAD.getId()) {
                        System.out.printf("    to the client: Java packet 0x%02X (%d bytes)%n", id, packet.readableBytes());
                        applyPlayers(id, packet);
                        printEntity(id, packet);
                        return;
                    }
                    final Identifier channel = Identifier.parse(Types.STRING.read(packet));
                    final byte[] data = ByteBufUtil.getBytes(packet);
                    final boolean taken;
                    try {
                        taken = Session.this.networking.receive(channel, data);
                    } catch (final RuntimeException e) {
                        // Netty would keep a receiver's error to itself: it is printed here.
                        System.out.println("    to the client: custom payload " + channel + "; the mod failed on it: " + e);
                        return;
                    }
                    if (taken) {
                        Session.this.received.add(channel);
                        System.out.println("    to the client: custom payload " + channel + "; the mod's receiver got "
                            + PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.decode(channel, new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), Session.this.listener.registryAccess())));
                    } else {
                        System.out.println("    to the client: custom payload " + channel + " that no receiver takes");
                    }
                } finally {
                    packet.release();
                }
            }

            /**
             * As the game's packet listener does: the players that player info adds (the add and
             * listed actions), and an added team, whose prefix its members' info takes.
             */
            private void applyPlayers(final int id, final ByteBuf packet) {
                if (id == ClientboundPackets26_3.PLAYER_INFO_UPDATE.getId()) {
                    final short actions = packet.readUnsignedByte();
                    for (int i = Types.VAR_INT.readPrimitive(packet); i > 0; i--) {
                        final UUID uuid = Types.UUID.read(packet);
                        if ((actions & 0x01) != 0) {
                            final String name = Types.STRING.read(packet);
                            Session.this.listener.addPlayerInfo(new PlayerInfo(new GameProfile(uuid, name)));
                            System.out.println("      the game lists " + name + " under " + uuid
                                + (uuid.equals(Session.this.listener.getLocalGameProfile().id()) ? ", the client's player" : ""));
                            for (int property = Types.VAR_INT.readPrimitive(packet); property > 0; property--) {
                                Types.STRING.read(packet); // name
                                Types.STRING.read(packet); // value
                                if (Types.BOOLEAN.read(packet)) Types.STRING.read(packet); // signature
                            }
                        }
                        if ((actions & 0x08) != 0) Types.VAR_INT.readPrimitive(packet); // listed
                    }
                } else if (id == ClientboundPackets26_3.SET_PLAYER_TEAM.getId()) {
                    final PlayerTeam team = new PlayerTeam(null, Types.STRING.read(packet));
                    if (packet.readByte() != 0) return;
                    Types.TAG.read(packet); // display name
                    packet.readByte(); // flags
                    for (int i = 0; i < 3; i++) Types.VAR_INT.readPrimitive(packet); // name tags, collisions, colour
                    team.setPlayerPrefix(text(Types.TAG.read(packet)));
                    Types.TAG.read(packet); // suffix
                    for (int i = Types.VAR_INT.readPrimitive(packet); i > 0; i--) {
                        final String member = Types.STRING.read(packet);
                        final PlayerInfo info = Session.this.listener.getPlayerInfo(member);
                        if (info != null) info.setTeam(team);
                        System.out.println("      team " + team.getName() + ": " + member + " with the prefix " + team.getPlayerPrefix().getString());
                    }
                }
            }

            // An added entity's id and type, and the data set on an entity.
            private static void printEntity(final int id, final ByteBuf packet) {
                if (id == ClientboundPackets26_3.ADD_ENTITY.getId()) {
                    final int entityId = Types.VAR_INT.readPrimitive(packet);
                    Types.UUID.read(packet);
                    final int type = Types.VAR_INT.readPrimitive(packet);
                    System.out.println("      entity " + entityId + " added, of type " + Arrays.stream(EntityTypes26_3.values()).filter(entityType -> entityType.getId() == type).findFirst().orElse(null));
                } else if (id == ClientboundPackets26_3.SET_ENTITY_DATA.getId()) {
                    System.out.println("      entity " + Types.VAR_INT.readPrimitive(packet) + "'s data: " + VersionedTypes.V26_3.entityDataList.read(packet));
                }
            }

            // A text component in network NBT, its text alone: a string, or a compound's text and extras.
            private static MutableComponent text(final Tag tag) {
                if (tag instanceof StringTag string) return Component.literal(string.getValue());
                final CompoundTag compound = (CompoundTag) tag;
                final MutableComponent text = Component.literal(compound.getString("text", ""));
                if (compound.contains("extra")) compound.getListTag("extra", Tag.class).forEach(extra -> text.append(text(extra)));
                return text;
            }
        }
    }
}
