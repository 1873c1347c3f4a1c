package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.ChunkPosition;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.minecraft.chunks.DataPaletteImpl;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.chunk.PaletteType26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;
import com.viaversion.viaversion.util.Key;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.ChunkColumnState;
import net.draberia.viabedrock.api.model.CommandMinecartEdit;
import net.draberia.viabedrock.api.model.HoveredActor;
import net.draberia.viabedrock.api.model.NativeActorAttack;
import net.draberia.viabedrock.api.model.NativeBlockSection;
import net.draberia.viabedrock.api.model.StructureBlockSettings;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockEntityRewriter;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.EntityMetadataRewriter;
import net.draberia.viabedrock.protocol.rewriter.blockentity.BellBlockEntityRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.ClientSettingsStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.FogStorage;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerWaypointTracker;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.VoxelShapeRegistry;
import net.draberia.viabedrock.protocol.storage.WorldClockTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The world: the start of the game, the chunks the server sends, their blocks and block
 * entities, the time of day and the chunk radius the client's view distance asks for. The chunks
 * are kept in the ChunkTracker; single block and block entity changes go to the Java client.
 */
public final class WorldPackets {


    /**
     * The rules the Java client may see and edit, by their Java names.
     */
    private static void sendGameRules(final UserConnection user) {
        final Map<String, String> values = user.get(GameRulesStorage.class).javaValues();
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.GAME_RULE_VALUES, user);
        packet.write(Types.VAR_INT, values.size());
        values.forEach((name, value) -> {
            packet.write(Types.STRING, name);
            packet.write(Types.STRING, value);
        });
        packet.send(BedrockProtocol.class);
    }

    private static final int SUB_CHUNK_SUCCESS = 1;
    private static final int SUB_CHUNK_SUCCESS_ALL_AIR = 6;
    private static final int HEIGHTMAP_HAS_DATA = 1;
    private static final int SECTION_BLOCKS = 4096;
    private static final int COPY_LAST_STORAGE = 127;
    private static final int BIOME_CELLS = 64;
    /**
     * The biomes of a Java section: all the first biome, so their global id size is never used.
     */
    private static final PaletteType26_3 BIOMES = new PaletteType26_3(BIOME_CELLS, 1, 3, 6);
    /**
     * Light 15 in each block of a section, half a byte a block.
     */
    private static final byte[] FULL_LIGHT = new byte[2048];

    static {
        Arrays.fill(FULL_LIGHT, (byte) 0xFF);
    }

    /**
     * A section of air. The server names no air state, so it reads as the unknown state -1, which
     * shows as Java air.
     */
    private static final NativeBlockSection AIR = new NativeBlockSection(new int[]{-1}, new long[0]);
    /**
     * The channels of the client's payloads that the translator reads.
     */
    private static final List<String> ACCEPTED_CHANNELS = Stream.of(
        List.of(CommandMinecartEdit.CHANNEL, StructureBlockSettings.CHANNEL, MatchmakingPackets.EXIT_CHANNEL, HoveredActor.CHANNEL, NativeActorAttack.CHANNEL),
        PlayerInventoryPackets.CHANNELS, CookingPackets.CHANNELS).flatMap(List::stream).toList();

    private WorldPackets() {
    }

    /**
     * The play status that lets the player into the world.
     */
    private static final int PLAYER_SPAWN = 3;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.START_GAME, ClientboundPackets26_3.PLAYER_POSITION, WorldPackets::handleStartGame);
        // The server lets the player into the world: what waits for that moment starts.
        protocol.registerClientbound(ClientboundBedrockPackets.PLAY_STATUS, null, wrapper -> {
            wrapper.cancel();
            if (wrapper.read(Types.INT) != PLAYER_SPAWN) return;
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            if (player != null) player.setInitiallySpawned();
            // The actors added while the world loaded are shown to the client now.
            wrapper.user().get(EntityTracker.class).sendNativeActors();
            sendGameRules(wrapper.user());
            final PlayerInputStorage input = wrapper.user().get(PlayerInputStorage.class);
            if (input != null) {
                input.markJoined();
                input.sendSnapshot();
            }
            wrapper.user().get(PlayerWaypointTracker.class).markJoined();
        });
        // The time of day: the overworld clock, which the Java client runs on while the day cycle
        // rule is on.
        protocol.registerClientbound(ClientboundBedrockPackets.SET_TIME, ClientboundPackets26_3.SET_TIME, wrapper -> {
            final int time = wrapper.read(BedrockTypes.VAR_INT);
            final boolean daylightCycle = daylightCycle(wrapper.user());
            final long tick = inputTick(wrapper.user());
            wrapper.user().get(WorldClockTracker.class).setLegacyTime(tick, time, daylightCycle);
            writeClocks(wrapper, tick, List.of(new WorldClockTracker.ClockUpdate("minecraft:overworld", time, !daylightCycle)));
        });
        // The server's world clocks, each running on with the client's ticks unless paused.
        protocol.registerClientbound(ClientboundBedrockPackets.SYNC_WORLD_CLOCKS, ClientboundPackets26_3.SET_TIME, wrapper -> {
            final long tick = inputTick(wrapper.user());
            final List<WorldClockTracker.ClockUpdate> updates = wrapper.user().get(WorldClockTracker.class).readUpdates(wrapper, (int) tick);
            wrapper.read(Types.REMAINING_BYTES); // time markers added or removed, not kept
            writeClocks(wrapper, tick, updates);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.GAME_RULES_CHANGED, null, wrapper -> {
            wrapper.cancel();
            wrapper.user().get(GameRulesStorage.class).updateGameRules(readGameRules(wrapper, false));
            sendGameRules(wrapper.user());
            updateDayCycle(wrapper.user());
        });
        // A rule edited on the Java client is set on the server by the Bedrock /gamerule command.
        protocol.registerServerbound(ServerboundPackets26_3.SET_GAME_RULE, null, wrapper -> {
            wrapper.cancel();
            final GameRulesStorage gameRules = wrapper.user().get(GameRulesStorage.class);
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            final int count = wrapper.read(Types.VAR_INT);
            for (int i = 0; i < count; i++) {
                final String command = gameRules.command(wrapper.read(Types.STRING), wrapper.read(Types.STRING));
                if (command == null) continue;
                final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.COMMAND_REQUEST, wrapper.user());
                request.write(BedrockTypes.STRING, command);
                request.write(BedrockTypes.STRING, "player"); // origin
                request.write(BedrockTypes.UUID, UUID.randomUUID());
                request.write(BedrockTypes.STRING, ""); // request id
                request.write(BedrockTypes.LONG_LE, player == null ? 0L : player.uniqueId());
                request.write(Types.BOOLEAN, false); // not internal
                request.write(BedrockTypes.STRING, "latest"); // command version
                request.sendToServer(BedrockProtocol.class);
            }
        });
        // The shapes custom block geometry names, kept with the packs the blocks are converted from.
        protocol.registerClientbound(ClientboundBedrockPackets.VOXEL_SHAPES, null, wrapper -> {
            wrapper.cancel();
            final VoxelShapeRegistry.Snapshot shapes = readVoxelShapes(wrapper);
            final ResourcePackStorage packs = wrapper.user().get(ResourcePackStorage.class);
            if (packs != null) packs.setVoxelShapes(shapes);
        });
        protocol.registerServerbound(ServerboundPackets26_3.CLIENT_INFORMATION, ServerboundBedrockPackets.REQUEST_CHUNK_RADIUS, wrapper -> {
            wrapper.read(Types.STRING); // language
            final int viewDistance = wrapper.read(Types.BYTE);
            wrapper.read(Types.REMAINING_BYTES); // chat, skin, hand and listing settings
            wrapper.user().put(new ClientSettingsStorage(viewDistance));
            // The server sends the chunks within the radius the client asks for.
            wrapper.write(BedrockTypes.VAR_INT, viewDistance);
            wrapper.write(Types.BYTE, (byte) viewDistance); // largest radius
        });
        protocol.registerClientbound(ClientboundBedrockPackets.NETWORK_CHUNK_PUBLISHER_UPDATE, null, wrapper -> {
            wrapper.cancel();
            final int x = wrapper.read(BedrockTypes.VAR_INT);
            wrapper.read(BedrockTypes.VAR_INT); // y
            final int z = wrapper.read(BedrockTypes.VAR_INT);
            final int radius = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            // The Java client keeps the chunks around the center it is told.
            final PacketWrapper center = PacketWrapper.create(ClientboundPackets26_3.SET_CHUNK_CACHE_CENTER, wrapper.user());
            center.write(Types.VAR_INT, x >> 4);
            center.write(Types.VAR_INT, z >> 4);
            center.send(BedrockProtocol.class);
            unloadColumns(wrapper.user(), wrapper.user().get(ChunkTracker.class).setLoadRange(x >> 4, z >> 4, radius >> 4));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.LEVEL_CHUNK, null, wrapper -> {
            wrapper.cancel();
            final byte[] fields = wrapper.read(Types.REMAINING_BYTES);
            levelChunk(wrapper.user(), fields);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SUB_CHUNK, null, wrapper -> {
            wrapper.cancel();
            subChunks(wrapper.user(), Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES)));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_BLOCK, ClientboundPackets26_3.BLOCK_UPDATE, wrapper -> {
            final BlockPosition position = wrapper.read(BedrockTypes.BLOCK_POSITION);
            final int state = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // flags
            final int layer = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            // Only the block layer is kept; the liquid layer has no Java block of its own.
            if (layer != 0) {
                wrapper.cancel();
                return;
            }
            final ChunkTracker chunks = wrapper.user().get(ChunkTracker.class);
            chunks.setBlockState(position, state);
            wrapper.write(Types.BLOCK_POSITION1_14, position);
            wrapper.write(Types.VAR_INT, chunks.getJavaBlockState(position));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.BLOCK_ACTOR_DATA, null, wrapper -> {
            wrapper.cancel();
            final BlockPosition position = wrapper.read(BedrockTypes.BLOCK_POSITION);
            final Tag tag = wrapper.read(BedrockTypes.NETWORK_TAG);
            if (!(tag instanceof final CompoundTag compound)) return;
            final BedrockBlockEntity blockEntity = new BedrockBlockEntity(position, compound);
            final BedrockBlockEntity previous = wrapper.user().get(ChunkTracker.class).setBlockEntity(blockEntity);
            sendJavaBlockEntity(wrapper.user(), blockEntity);
            BellBlockEntityRewriter.sendRing(wrapper.user(), previous, blockEntity);
        });
    }

    /**
     * Columns that are gone leave the Java client.
     */
    static void unloadColumns(final UserConnection user, final List<ChunkPosition> unloaded) {
        for (final ChunkPosition column : unloaded) {
            final PacketWrapper forget = PacketWrapper.create(ClientboundPackets26_3.FORGET_LEVEL_CHUNK, user);
            forget.write(Types.LONG, ChunkPosition.chunkKey(column.chunkX(), column.chunkZ()));
            forget.send(BedrockProtocol.class);
            PlayerPackets.send(user, ChunkColumnState.CHANNEL, ChunkColumnState.TYPE, new ChunkColumnState(column.chunkX(), column.chunkZ(), false));
        }
    }

    /**
     * The overworld's time of day now, running on with the client's input ticks; empty before the
     * server has told it.
     */
    public static OptionalLong overworldTime(final UserConnection user) {
        final WorldClockTracker clocks = user.get(WorldClockTracker.class);
        if (clocks == null) return OptionalLong.empty();
        final long tick = inputTick(user);
        return clocks.overworldTime(tick, (int) tick);
    }

    private static boolean daylightCycle(final UserConnection user) {
        return !Boolean.FALSE.equals(user.get(GameRulesStorage.class).getGameRule("dodaylightcycle"));
    }

    /**
     * The day cycle rule stops or starts the overworld clock on the Java client, once the game has
     * started.
     */
    private static void updateDayCycle(final UserConnection user) {
        final WorldClockTracker clocks = user.get(WorldClockTracker.class);
        if (clocks == null) return;
        final long tick = inputTick(user);
        clocks.updateDayCycle(tick, (int) tick, daylightCycle(user)).ifPresent(update -> {
            final PacketWrapper time = PacketWrapper.create(ClientboundPackets26_3.SET_TIME, user);
            writeClocks(time, tick, List.of(update));
            time.send(BedrockProtocol.class);
        });
    }

    /**
     * The Java time: the game time, then each clock the Java world clock registry knows by its id
     * there, with its ticks and its rate (0 while paused).
     */
    private static void writeClocks(final PacketWrapper wrapper, final long gameTime, final List<WorldClockTracker.ClockUpdate> clocks) {
        final CompoundTag registry = BedrockProtocol.MAPPINGS.getJavaRegistries().getCompoundTag("minecraft:world_clock");
        final List<WorldClockTracker.ClockUpdate> known = clocks.stream().filter(clock -> EntityMetadataRewriter.registryIndex(registry, Key.namespaced(clock.name())) >= 0).toList();
        wrapper.write(Types.LONG, gameTime);
        wrapper.write(Types.VAR_INT, known.size());
        for (final WorldClockTracker.ClockUpdate clock : known) {
            wrapper.write(Types.VAR_INT, EntityMetadataRewriter.registryIndex(registry, Key.namespaced(clock.name())));
            wrapper.write(Types.VAR_LONG, clock.time());
            wrapper.write(Types.FLOAT, 0F); // partial tick
            wrapper.write(Types.FLOAT, clock.paused() ? 0F : 1F);
        }
    }

    private static long inputTick(final UserConnection user) {
        final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
        return predictions == null ? 0 : predictions.inputTick();
    }

    /**
     * The client's player joins: its own entity, the world's dimension and block palette and the
     * session settings are set up, and the Java client is put at the spawn position.
     */
    private static void handleStartGame(final PacketWrapper wrapper) {
        final UserConnection user = wrapper.user();
        final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
        final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
        final GameType playerGameType = GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT), GameType.Undefined);
        final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
        final float pitch = wrapper.read(BedrockTypes.FLOAT_LE);
        final float yaw = wrapper.read(BedrockTypes.FLOAT_LE);
        wrapper.read(BedrockTypes.LONG_LE); // seed
        wrapper.read(BedrockTypes.SHORT_LE); // spawn biome type
        wrapper.read(BedrockTypes.STRING); // spawn biome name
        final Dimension dimension = Dimension.getByValue(wrapper.read(BedrockTypes.VAR_INT));
        wrapper.read(BedrockTypes.VAR_INT); // generator
        final GameType levelGameType = GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT), GameType.Undefined);
        wrapper.read(Types.BOOLEAN); // hardcore
        wrapper.read(BedrockTypes.VAR_INT); // difficulty
        wrapper.read(BedrockTypes.BLOCK_POSITION); // default spawn
        wrapper.read(Types.BOOLEAN); // achievements disabled
        wrapper.read(BedrockTypes.VAR_INT); // editor world type
        wrapper.read(Types.BOOLEAN); // created in editor
        wrapper.read(Types.BOOLEAN); // exported from editor
        wrapper.read(BedrockTypes.VAR_INT); // day cycle stop time
        wrapper.read(BedrockTypes.VAR_INT); // education offer
        wrapper.read(Types.BOOLEAN); // education features
        wrapper.read(BedrockTypes.STRING); // education product id
        wrapper.read(BedrockTypes.FLOAT_LE); // rain level
        wrapper.read(BedrockTypes.FLOAT_LE); // lightning level
        for (int i = 0; i < 3; i++) wrapper.read(Types.BOOLEAN); // locked content confirmed, multiplayer, LAN
        wrapper.read(BedrockTypes.VAR_INT); // Xbox Live broadcast mode
        wrapper.read(BedrockTypes.VAR_INT); // platform broadcast mode
        wrapper.read(Types.BOOLEAN); // commands enabled
        wrapper.read(Types.BOOLEAN); // texture packs required
        final List<GameRule> gameRules = readGameRules(wrapper, true);
        final int experiments = wrapper.read(BedrockTypes.INT_LE);
        for (int i = 0; i < experiments; i++) {
            wrapper.read(BedrockTypes.STRING);
            wrapper.read(Types.BOOLEAN);
        }
        wrapper.read(Types.BOOLEAN); // experiments previously used
        wrapper.read(Types.BOOLEAN); // bonus chest
        wrapper.read(Types.BOOLEAN); // start with map
        wrapper.read(BedrockTypes.VAR_INT); // permission level
        wrapper.read(BedrockTypes.INT_LE); // chunk tick range
        for (int i = 0; i < 10; i++) wrapper.read(Types.BOOLEAN); // locked packs, templates, gamertags, villagers, persona, skins, emote chat
        final String baseGameVersion = wrapper.read(BedrockTypes.STRING);
        wrapper.read(BedrockTypes.INT_LE); // limited world width
        wrapper.read(BedrockTypes.INT_LE); // limited world depth
        wrapper.read(Types.BOOLEAN); // new nether
        wrapper.read(BedrockTypes.STRING); // education shared resource button
        wrapper.read(BedrockTypes.STRING); // education shared resource link
        if (wrapper.read(Types.BOOLEAN)) wrapper.read(Types.BOOLEAN); // forced experimental gameplay
        wrapper.read(Types.BYTE); // chat restriction level
        wrapper.read(Types.BOOLEAN); // player interactions disabled
        wrapper.read(BedrockTypes.VAR_INT); // editor connection policy
        wrapper.read(Types.BOOLEAN); // anonymous block drops in editor worlds
        for (int i = 0; i < 3; i++) wrapper.read(BedrockTypes.STRING); // level id, world name, template id
        wrapper.read(Types.BOOLEAN); // trial
        final int rewindHistorySize = wrapper.read(BedrockTypes.VAR_INT);
        final boolean blockBreakingServerAuthoritative = wrapper.read(Types.BOOLEAN);
        wrapper.read(BedrockTypes.LONG_LE); // current tick
        wrapper.read(BedrockTypes.VAR_INT); // enchantment seed
        final List<BlockProperties> blockProperties = new ArrayList<>();
        final int blocks = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < blocks; i++) {
            blockProperties.add(wrapper.read(BedrockTypes.BLOCK_PROPERTIES));
        }
        // The rest (correlation id, engine, player properties, checksums, identifiers) is not used.
        wrapper.read(Types.REMAINING_BYTES);

        final GameSessionStorage session = user.get(GameSessionStorage.class);
        session.setLevelGameType(levelGameType);
        session.setBlockBreakingServerAuthoritative(blockBreakingServerAuthoritative);
        user.get(PlayerPredictionStorage.class).configureHistory(rewindHistorySize);
        session.setBedrockBaseGameVersion(BaseGameVersion.parse(baseGameVersion));
        user.get(GameRulesStorage.class).updateGameRules(gameRules);
        // The fog layers reach the client from now on.
        user.get(FogStorage.class).markJoined();
        user.put(new ChunkTracker(user, dimension == null ? Dimension.OVERWORLD : dimension));
        user.put(new WorldClockTracker());
        updateDayCycle(user);
        user.put(new BlockStateRewriter(user, blockPalette(blockProperties), blockProperties, ResourcePackPackets.customBlocks(user, blockProperties)));

        final EntityTracker entities = user.get(EntityTracker.class);
        final ClientPlayerEntity player = entities.addEntity(new ClientPlayerEntity(user, uniqueId, runtimeId, entities.getNextJavaEntityId(), session.getPlayerUuid()));
        player.setGameType(playerGameType);
        player.setPosition(position);
        player.setRotation(new Position3f(pitch, yaw, yaw));
        // The client sends on the translator's channels only once they are registered.
        final PacketWrapper register = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        register.write(Types.STRING, "minecraft:register");
        register.write(Types.REMAINING_BYTES, String.join("\0", ACCEPTED_CHANNELS).getBytes(StandardCharsets.UTF_8));
        register.send(BedrockProtocol.class);
        player.writePlayerPositionPacketToClient(wrapper, Set.of(), true);
    }

    /**
     * A game rule is a name, whether players may edit it and its type: 1 a boolean, 2 an integer
     * (an unsigned var-int at the start of the game, an int LE when rules change), 3 a float LE.
     */
    private static List<GameRule> readGameRules(final PacketWrapper wrapper, final boolean startGame) {
        final List<GameRule> rules = new ArrayList<>();
        final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < count; i++) {
            final String name = wrapper.read(BedrockTypes.STRING);
            final boolean editable = wrapper.read(Types.BOOLEAN);
            final int type = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final Object value = switch (type) {
                case 1 -> wrapper.read(Types.BOOLEAN);
                case 2 -> startGame ? wrapper.read(BedrockTypes.UNSIGNED_VAR_INT) : wrapper.read(BedrockTypes.INT_LE);
                case 3 -> wrapper.read(BedrockTypes.FLOAT_LE);
                default -> throw new IllegalStateException("Unknown game rule type " + type);
            };
            rules.add(new GameRule(name, value, editable));
        }
        return rules;
    }

    /**
     * The shapes, each a grid of cells given as its three sizes (a byte each) and one byte per
     * cell, and the grid planes along x, y and z; then the shape indices by name and how many of
     * the shapes are custom, both unsigned shorts LE.
     */
    private static VoxelShapeRegistry.Snapshot readVoxelShapes(final PacketWrapper wrapper) {
        final List<VoxelShapeRegistry.Shape> shapes = new ArrayList<>();
        final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < count; i++) {
            final int xSize = wrapper.read(Types.UNSIGNED_BYTE);
            final int ySize = wrapper.read(Types.UNSIGNED_BYTE);
            final int zSize = wrapper.read(Types.UNSIGNED_BYTE);
            final byte[] cells = new byte[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
            for (int cell = 0; cell < cells.length; cell++) cells[cell] = wrapper.read(Types.BYTE);
            final List<List<Float>> axes = new ArrayList<>();
            for (int axis = 0; axis < 3; axis++) {
                final List<Float> coordinates = new ArrayList<>();
                final int planes = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                for (int plane = 0; plane < planes; plane++) coordinates.add(wrapper.read(BedrockTypes.FLOAT_LE));
                axes.add(coordinates);
            }
            shapes.add(new VoxelShapeRegistry.Shape(xSize, ySize, zSize, cells, axes.get(0), axes.get(1), axes.get(2)));
        }
        final Map<String, Integer> names = new HashMap<>();
        final int nameCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        for (int i = 0; i < nameCount; i++) {
            names.put(wrapper.read(BedrockTypes.STRING), wrapper.read(BedrockTypes.SHORT_LE) & 0xFFFF);
        }
        return new VoxelShapeRegistry.Snapshot(shapes, names, wrapper.read(BedrockTypes.SHORT_LE) & 0xFFFF);
    }

    /**
     * The Bedrock block states by runtime id: the states of the mappings in their order, then the
     * server's custom blocks (in their default state), sorted by their state string.
     */
    private static List<BlockState> blockPalette(final List<BlockProperties> customBlocks) {
        final List<BlockState> states = new ArrayList<>();
        customBlocks.forEach(block -> states.add(new BlockState(block.name(), Map.of())));
        states.sort(Comparator.comparing(BlockState::toBlockStateString));
        states.addAll(0, BedrockProtocol.MAPPINGS.getBedrockBlockStates());
        return states;
    }

    /**
     * A chunk column: its position and dimension, its sub-chunk count (negative when the server
     * sends the sub-chunks on their own), the blob cache ids and the payload of sub-chunks,
     * biomes, border blocks and block entities. A column outside the load range is kept until the
     * range moves over it.
     */
    static void levelChunk(final UserConnection user, final byte[] fields) {
        final ChunkTracker chunks = user.get(ChunkTracker.class);
        final ByteBuf buffer = Unpooled.wrappedBuffer(fields);
        final int chunkX = BedrockTypes.VAR_INT.read(buffer);
        final int chunkZ = BedrockTypes.VAR_INT.read(buffer);
        if (!chunks.isInLoadRange(chunkX, chunkZ)) {
            final ByteBuf packet = Unpooled.buffer();
            Types.VAR_INT.writePrimitive(packet, ClientboundBedrockPackets.LEVEL_CHUNK.getId());
            packet.writeBytes(fields);
            chunks.keepAheadOfCenter(chunkX, chunkZ, ByteBufUtil.getBytes(packet));
            return;
        }
        final int dimension = BedrockTypes.VAR_INT.read(buffer);
        final int subChunkCount = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
        // In the limited request mode the sections above the highest one are air.
        final int highestSubChunk = subChunkCount == -2 ? buffer.readUnsignedShortLE() : sectionCount(chunks.getDimension()) - 1;
        if (buffer.readBoolean()) {
            buffer.skipBytes(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer) * Long.BYTES); // blob ids
        }
        final ByteBuf payload = buffer.readSlice(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer));
        final Map<Integer, NativeBlockSection> sections = new HashMap<>();
        final List<BedrockBlockEntity> blockEntities = new ArrayList<>();
        // In sub-chunk request mode the sections and their block entities come with SUB_CHUNK.
        if (subChunkCount >= 0) {
            final int minSection = minSection(chunks.getDimension());
            for (int i = 0; i < subChunkCount; i++) {
                readSubChunk(payload, minSection + i, sections::put);
            }
            // The sections above the ones sent are air.
            for (int i = 0; i < sectionCount(chunks.getDimension()); i++) {
                sections.putIfAbsent(minSection + i, AIR);
            }
            for (int i = 0; i < sectionCount(chunks.getDimension()); i++) {
                skipStorage(payload);
            }
            payload.skipBytes(payload.readUnsignedByte()); // border blocks
            blockEntities.addAll(readBlockEntities(payload));
        } else {
            for (int i = highestSubChunk + 1; i < sectionCount(chunks.getDimension()); i++) {
                sections.put(minSection(chunks.getDimension()) + i, AIR);
            }
        }
        chunks.loadChunk(chunkX, chunkZ, sections, blockEntities);
        if (subChunkCount < 0) requestSubChunks(user, dimension, chunkX, chunkZ, highestSubChunk);
        sendJavaChunkIfComplete(user, chunkX, chunkZ);
        PlayerPackets.send(user, ChunkColumnState.CHANNEL, ChunkColumnState.TYPE, new ChunkColumnState(chunkX, chunkZ, true));
        blockEntities.forEach(blockEntity -> sendJavaBlockEntity(user, blockEntity));
    }

    /**
     * Asks the server for the sections of a column up to the highest one, as offsets (a byte
     * each of x, y and z) from its lowest section, which follows them.
     */
    private static void requestSubChunks(final UserConnection user, final int dimension, final int chunkX, final int chunkZ, final int highestSubChunk) {
        final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.SUB_CHUNK_REQUEST, user);
        request.write(BedrockTypes.VAR_INT, dimension);
        request.write(BedrockTypes.UNSIGNED_VAR_INT, highestSubChunk + 1);
        for (int y = 0; y <= highestSubChunk; y++) {
            request.write(Types.BYTE, (byte) 0);
            request.write(Types.BYTE, (byte) y);
            request.write(Types.BYTE, (byte) 0);
        }
        request.write(BedrockTypes.INT_LE, chunkX);
        request.write(BedrockTypes.INT_LE, minSection(user.get(ChunkTracker.class).getDimension()));
        request.write(BedrockTypes.INT_LE, chunkZ);
        request.sendToServer(BedrockProtocol.class);
    }

    /**
     * Sub-chunks the client asked for, at offsets from a center sub-chunk: each with its result,
     * its payload (a sub-chunk and its block entities) and height maps.
     */
    private static void subChunks(final UserConnection user, final ByteBuf buffer) {
        final ChunkTracker chunks = user.get(ChunkTracker.class);
        final boolean cache = buffer.readBoolean();
        BedrockTypes.VAR_INT.read(buffer); // dimension
        final int centerX = BedrockTypes.VAR_INT.read(buffer);
        final int centerY = BedrockTypes.VAR_INT.read(buffer);
        final int centerZ = BedrockTypes.VAR_INT.read(buffer);
        final long count = buffer.readUnsignedIntLE();
        for (long i = 0; i < count; i++) {
            final int x = centerX + buffer.readByte();
            final int y = centerY + buffer.readByte();
            final int z = centerZ + buffer.readByte();
            final int result = buffer.readUnsignedByte();
            final ByteBuf payload = !cache || result != SUB_CHUNK_SUCCESS_ALL_AIR
                ? buffer.readSlice(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer)) : Unpooled.EMPTY_BUFFER;
            for (int heightMap = 0; heightMap < 2; heightMap++) {
                if (buffer.readUnsignedByte() == HEIGHTMAP_HAS_DATA) buffer.skipBytes(256);
            }
            if (cache) buffer.skipBytes(Long.BYTES); // blob id
            if (result == SUB_CHUNK_SUCCESS_ALL_AIR) {
                chunks.loadSection(x, y, z, AIR, List.of());
                sendJavaChunkIfComplete(user, x, z);
            } else if (result == SUB_CHUNK_SUCCESS) {
                final Map<Integer, NativeBlockSection> section = new HashMap<>();
                readSubChunk(payload, y, section::put);
                final List<BedrockBlockEntity> blockEntities = readBlockEntities(payload);
                chunks.loadSection(x, y, z, section.getOrDefault(y, AIR), blockEntities);
                sendJavaChunkIfComplete(user, x, z);
                blockEntities.forEach(blockEntity -> sendJavaBlockEntity(user, blockEntity));
            } else {
                chunks.forgetSection(x, y, z);
            }
        }
    }

    /**
     * A sub-chunk: version 1 has one storage; version 8 a storage count; version 9 a storage count
     * and its own section y. Only the first storage (the blocks) is kept.
     */
    static void readSubChunk(final ByteBuf buffer, final int defaultSectionY, final SectionSink sink) {
        final int version = buffer.readUnsignedByte();
        final int storages = version == 1 ? 1 : buffer.readUnsignedByte();
        final int sectionY = version == 9 ? buffer.readByte() : defaultSectionY;
        for (int i = 0; i < storages; i++) {
            final NativeBlockSection section = readStorage(buffer);
            if (i == 0) sink.accept(sectionY, section);
        }
    }

    /**
     * A paletted storage of runtime ids: a header with the bits per block, the blocks packed into
     * 32-bit words with none split between two words (x, then z, then y), and the palette. With 0
     * bits only the single palette entry follows.
     */
    private static NativeBlockSection readStorage(final ByteBuf buffer) {
        final int bits = buffer.readUnsignedByte() >> 1;
        if (bits == 0) {
            return new NativeBlockSection(new int[]{BedrockTypes.VAR_INT.read(buffer)}, new long[0]);
        }
        final int perWord = 32 / bits;
        final int[] words = new int[(SECTION_BLOCKS + perWord - 1) / perWord];
        for (int i = 0; i < words.length; i++) {
            words[i] = buffer.readIntLE();
        }
        final int[] palette = new int[BedrockTypes.VAR_INT.read(buffer)];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = BedrockTypes.VAR_INT.read(buffer);
        }
        // Repacked as the native section stores it: y, then z, then x, in 64-bit words.
        final int nativeBits = palette.length <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(palette.length - 1);
        final int perLong = nativeBits == 0 ? 1 : 64 / nativeBits;
        final long[] data = new long[nativeBits == 0 ? 0 : (SECTION_BLOCKS + perLong - 1) / perLong];
        for (int i = 0; nativeBits > 0 && i < SECTION_BLOCKS; i++) {
            final int entry = words[i / perWord] >>> (i % perWord * bits) & (1 << bits) - 1;
            final int index = NativeBlockSection.index(i >> 8, i & 15, i >> 4 & 15);
            data[index / perLong] |= (long) (entry < palette.length ? entry : 0) << (index % perLong * nativeBits);
        }
        return new NativeBlockSection(palette, data);
    }

    /**
     * Skips a biome storage, which may also copy the one before it.
     */
    private static void skipStorage(final ByteBuf buffer) {
        final int bits = buffer.readUnsignedByte() >> 1;
        if (bits == COPY_LAST_STORAGE) return;
        if (bits == 0) {
            BedrockTypes.VAR_INT.read(buffer);
            return;
        }
        final int perWord = 32 / bits;
        buffer.skipBytes((SECTION_BLOCKS + perWord - 1) / perWord * Integer.BYTES);
        final int palette = BedrockTypes.VAR_INT.read(buffer);
        for (int i = 0; i < palette; i++) {
            BedrockTypes.VAR_INT.read(buffer);
        }
    }

    /**
     * Block entities as network tags up to the end of the payload, placed by their x, y and z.
     */
    private static List<BedrockBlockEntity> readBlockEntities(final ByteBuf buffer) {
        final List<BedrockBlockEntity> blockEntities = new ArrayList<>();
        while (buffer.isReadable()) {
            if (BedrockTypes.NETWORK_TAG.read(buffer) instanceof final CompoundTag tag) {
                blockEntities.add(new BedrockBlockEntity(new BlockPosition(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")), tag));
            }
        }
        return blockEntities;
    }

    /**
     * A loaded column whose sections have all come goes to the Java client: its block sections
     * (those above the Bedrock ones are air), one biome, no height maps or block entities (these
     * follow as their own packets) and, in the overworld, full sky light.
     */
    private static void sendJavaChunkIfComplete(final UserConnection user, final int chunkX, final int chunkZ) {
        final ChunkTracker chunks = user.get(ChunkTracker.class);
        final int minSection = minSection(chunks.getDimension());
        for (int y = minSection; y < minSection + sectionCount(chunks.getDimension()); y++) {
            if (chunks.getChunkSection(new BlockPosition(chunkX << 4, y << 4, chunkZ << 4)) == null) return;
        }
        final int javaSections = chunks.getDimension() == Dimension.OVERWORLD ? 24 : 16;
        final PaletteType26_3 blockType = new PaletteType26_3(SECTION_BLOCKS, 4, 8,
            32 - Integer.numberOfLeadingZeros(Math.max(1, BedrockProtocol.MAPPINGS.getJavaBlockStates().size() - 1)));
        final ByteBuf sections = Unpooled.buffer();
        for (int y = minSection; y < minSection + javaSections; y++) {
            final DataPaletteImpl blocks = chunks.getJavaSection(chunkX, y, chunkZ);
            int nonAir = 0;
            for (int i = 0; blocks != null && i < SECTION_BLOCKS; i++) {
                if (blocks.idAt(i) != 0) nonAir++;
            }
            sections.writeShort(nonAir);
            blockType.write(sections, blocks == null ? new DataPaletteImpl(SECTION_BLOCKS) : blocks);
            BIOMES.write(sections, new DataPaletteImpl(BIOME_CELLS));
        }
        final PacketWrapper chunk = PacketWrapper.create(ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT, user);
        chunk.write(Types.INT, chunkX);
        chunk.write(Types.INT, chunkZ);
        chunk.write(Types.VAR_INT, 0); // height maps
        chunk.write(Types.VAR_INT, sections.readableBytes());
        chunk.write(Types.REMAINING_BYTES, ByteBufUtil.getBytes(sections));
        chunk.write(Types.VAR_INT, 0); // block entities
        // The light masks have a bit for each section and one below and above.
        final boolean sky = chunks.getDimension() == Dimension.OVERWORLD;
        writeBitSet(chunk, sky ? (1L << javaSections + 2) - 1 : 0); // sky light
        for (int mask = 0; mask < 3; mask++) writeBitSet(chunk, 0); // block light, empty sky and block light
        chunk.write(Types.VAR_INT, sky ? javaSections + 2 : 0);
        for (int i = 0; sky && i < javaSections + 2; i++) {
            chunk.write(Types.VAR_INT, FULL_LIGHT.length);
            chunk.write(Types.REMAINING_BYTES, FULL_LIGHT);
        }
        chunk.write(Types.VAR_INT, 0); // block light arrays
        chunk.send(BedrockProtocol.class);
    }

    /**
     * A bit set as the Java client reads it: its longs, none when empty.
     */
    private static void writeBitSet(final PacketWrapper wrapper, final long bits) {
        wrapper.write(Types.VAR_INT, bits == 0 ? 0 : 1);
        if (bits != 0) wrapper.write(Types.LONG, bits);
    }

    private static void sendJavaBlockEntity(final UserConnection user, final BedrockBlockEntity blockEntity) {
        final BlockEntity java = BlockEntityRewriter.toJava(user, user.get(ChunkTracker.class).getBlockState(blockEntity.position()), blockEntity);
        if (java != null) PacketFactory.sendJavaBlockEntityData(user, blockEntity.position(), java);
    }

    /**
     * The lowest section y of a dimension: the overworld reaches down to y -64.
     */
    private static int minSection(final Dimension dimension) {
        return dimension == Dimension.OVERWORLD ? -4 : 0;
    }

    /**
     * The sections of a dimension: 384 blocks high in the overworld, 128 in the nether, 256 in
     * the end.
     */
    private static int sectionCount(final Dimension dimension) {
        return switch (dimension) {
            case OVERWORLD -> 24;
            case NETHER -> 8;
            case END -> 16;
        };
    }

    @FunctionalInterface
    interface SectionSink {

        void accept(int sectionY, NativeBlockSection section);
    }

}
