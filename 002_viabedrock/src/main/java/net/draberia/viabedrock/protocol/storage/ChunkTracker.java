package net.draberia.viabedrock.protocol.storage;

import com.google.common.collect.BiMap;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.ChunkPosition;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.minecraft.chunks.DataPaletteImpl;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.chunk.BedrockChunk;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.NativeBlockSection;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;

/**
 * Tracks the dimension the player is in, the range of chunks the server has asked the client
 * to load and the loaded chunks: their sections of Bedrock runtime block states and their block
 * entities. Chunk packets that arrive outside that range are kept and handed back to the protocol
 * on a later tick, once the range has moved over them; container opens at a section that is not
 * loaded yet are handed back once it is.
 */
public class ChunkTracker extends StoredObject {

    /**
     * How many kept chunk packets are handed back per tick, so a large backlog does not hold up
     * the connection's event loop.
     */
    static final int PACKETS_PER_TICK = 8;
    private static final int SECTION_BLOCKS = 4096;

    private final Dimension dimension;
    private final ChunksAheadOfCenter chunksAheadOfCenter = new ChunksAheadOfCenter();
    private final Deque<byte[]> loadable = new ArrayDeque<>();
    private final DeferredContainerOpens deferredOpens = new DeferredContainerOpens();
    private final Map<Long, Column> columns = new HashMap<>();
    private int centerX;
    private int centerZ;
    private int radius = -1;
    private boolean rangeMoved;

    public ChunkTracker(final UserConnection user, final Dimension dimension) {
        super(user);
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return this.dimension;
    }

    /**
     * Sets the load range: all chunks within radius chunks of the center chunk, compared per axis.
     * Returns the loaded columns that left it, which are unloaded.
     */
    public List<ChunkPosition> setLoadRange(final int centerX, final int centerZ, final int radius) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.rangeMoved = true;
        final List<ChunkPosition> unloaded = new ArrayList<>();
        this.columns.keySet().removeIf(key -> {
            final ChunkPosition position = new ChunkPosition(key);
            if (this.isInLoadRange(position.chunkX(), position.chunkZ())) return false;
            // The opens that waited for the column go with it.
            this.deferredOpens.forgetChunk(position.chunkX(), position.chunkZ());
            unloaded.add(position);
            return true;
        });
        return unloaded;
    }

    public boolean isInLoadRange(final int chunkX, final int chunkZ) {
        return this.radius >= 0 && Math.abs(chunkX - this.centerX) <= this.radius && Math.abs(chunkZ - this.centerZ) <= this.radius;
    }

    /**
     * Keeps a chunk packet (its var-int packet id followed by its fields) that arrived outside the
     * load range.
     */
    public void keepAheadOfCenter(final int chunkX, final int chunkZ, final byte[] packet) {
        this.chunksAheadOfCenter.keep(chunkX, chunkZ, packet);
    }

    /**
     * After the load range moved, takes the kept chunk packets that are now inside it (the others
     * are dropped) and hands them back to the protocol as if the server had just sent them, at
     * most PACKETS_PER_TICK per call. Returns whether packets are left for another call.
     */
    public boolean tick() {
        if (this.rangeMoved) {
            this.rangeMoved = false;
            this.loadable.addAll(this.chunksAheadOfCenter.takeLoadable(this::isInLoadRange));
        }
        for (int i = 0; i < PACKETS_PER_TICK && !this.loadable.isEmpty(); i++) {
            this.handBack(this.loadable.poll());
        }
        return !this.loadable.isEmpty();
    }

    /**
     * Loads a chunk column: its sections by section y (a missing one is not loaded) and its block
     * entities. It replaces an earlier column at the same place.
     */
    public void loadChunk(final int chunkX, final int chunkZ, final Map<Integer, NativeBlockSection> sections, final List<BedrockBlockEntity> blockEntities) {
        final Column column = new Column(new HashMap<>(sections), new BedrockChunk(new ArrayList<>()));
        this.columns.put(ChunkPosition.chunkKey(chunkX, chunkZ), column);
        blockEntities.forEach(this::setBlockEntity);
        this.deferredOpens.takeLoaded(chunkX, chunkZ, column.sections::containsKey).forEach(this::handBack);
    }

    /**
     * Loads one section of a loaded column, with the block entities in it, and hands back the
     * container opens that waited for it. A section of a column that is not loaded is dropped.
     */
    public void loadSection(final int chunkX, final int sectionY, final int chunkZ, final NativeBlockSection section, final List<BedrockBlockEntity> blockEntities) {
        final Column column = this.columns.get(ChunkPosition.chunkKey(chunkX, chunkZ));
        if (column == null) return;
        column.sections.put(sectionY, section);
        blockEntities.forEach(this::setBlockEntity);
        this.deferredOpens.takeLoaded(chunkX, chunkZ, column.sections::containsKey).forEach(this::handBack);
    }

    /**
     * A section whose data the server could not send: opens waiting for it are dropped.
     */
    public void forgetSection(final int chunkX, final int sectionY, final int chunkZ) {
        this.deferredOpens.forgetSubChunk(chunkX, sectionY, chunkZ);
    }

    /**
     * Keeps a container open packet (its var-int packet id followed by its fields) at a position
     * whose section is not loaded, until it is.
     */
    public void deferContainerOpen(final BlockPosition position, final byte[] packet) {
        this.deferredOpens.defer(position.x() >> 4, position.y() >> 4, position.z() >> 4, packet);
    }

    public BedrockChunk getChunk(final int chunkX, final int chunkZ) {
        final Column column = this.columns.get(ChunkPosition.chunkKey(chunkX, chunkZ));
        return column == null ? null : column.chunk;
    }

    /**
     * The loaded section at a position, or null.
     */
    public NativeBlockSection getChunkSection(final BlockPosition position) {
        final Column column = this.columns.get(ChunkPosition.chunkKey(position.x() >> 4, position.z() >> 4));
        return column == null ? null : column.sections.get(position.y() >> 4);
    }

    public boolean isInUnloadedChunkSection(final Position3f position) {
        return this.getChunkSection(new BlockPosition((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z()))) == null;
    }

    /**
     * The Bedrock runtime block state at a position, or -1 where no section is loaded.
     */
    public int getBlockState(final BlockPosition position) {
        final NativeBlockSection section = this.getChunkSection(position);
        return section == null ? -1 : section.state(NativeBlockSection.index(position.x(), position.y(), position.z()));
    }

    /**
     * The Java block state shown at a position: 0 (air) where nothing is known.
     */
    public int getJavaBlockState(final BlockPosition position) {
        return this.user().get(BlockStateRewriter.class).javaId(this.getBlockState(position));
    }

    /**
     * The Java block states of a loaded section, or null where none is loaded. Fences, stairs and
     * kelp, whose Bedrock states leave out how they join their neighbours, are shaped by the
     * blocks around them; with no block shapes at hand, any other block counts as full.
     */
    public DataPaletteImpl getJavaSection(final int chunkX, final int sectionY, final int chunkZ) {
        final Column column = this.columns.get(ChunkPosition.chunkKey(chunkX, chunkZ));
        final NativeBlockSection section = column == null ? null : column.sections.get(sectionY);
        if (section == null) return null;
        final BlockStateRewriter states = this.user().get(BlockStateRewriter.class);
        final Map<Integer, Integer> javaIds = new HashMap<>();
        final DataPaletteImpl palette = new DataPaletteImpl(SECTION_BLOCKS);
        for (int i = 0; i < SECTION_BLOCKS; i++) {
            palette.setIdAt(i, javaIds.computeIfAbsent(section.state(i), states::javaId));
        }
        final BiMap<BlockState, Integer> javaStates = BedrockProtocol.MAPPINGS.getJavaBlockStates();
        final Function<BlockPosition, BlockState> blocks = position -> javaStates.inverse().get(this.getJavaBlockState(position));
        ConnectedBlockShapes.forEachCandidate(palette, id -> ConnectedBlockShapes.isConnected(javaStates.inverse().get(id)), 0, 16, 0, 16, index -> {
            final BlockPosition position = new BlockPosition(chunkX << 4 | index & 15, sectionY << 4 | index >> 8, chunkZ << 4 | index >> 4 & 15);
            final Integer shaped = javaStates.get(ConnectedBlockShapes.shape(position, blocks.apply(position), blocks, state -> true));
            if (shaped != null) palette.setIdAt(index, shaped);
        });
        return palette;
    }

    /**
     * Sets a block state in a loaded section; elsewhere it is dropped.
     */
    public void setBlockState(final BlockPosition position, final int state) {
        final Column column = this.columns.get(ChunkPosition.chunkKey(position.x() >> 4, position.z() >> 4));
        final NativeBlockSection section = column == null ? null : column.sections.get(position.y() >> 4);
        if (section != null) {
            column.sections.put(position.y() >> 4, section.with(NativeBlockSection.index(position.x(), position.y(), position.z()), state));
        }
    }

    public BedrockBlockEntity getBlockEntity(final BlockPosition position) {
        final BedrockChunk chunk = this.getChunk(position.x() >> 4, position.z() >> 4);
        if (chunk == null) return null;
        for (final BlockEntity blockEntity : chunk.blockEntities()) {
            if (((BedrockBlockEntity) blockEntity).position().equals(position)) return (BedrockBlockEntity) blockEntity;
        }
        return null;
    }

    /**
     * Stores a block entity in its loaded column, replacing the one at its position, and returns
     * the replaced one (null if none). In a column that is not loaded it is dropped.
     */
    public BedrockBlockEntity setBlockEntity(final BedrockBlockEntity blockEntity) {
        final BedrockChunk chunk = this.getChunk(blockEntity.position().x() >> 4, blockEntity.position().z() >> 4);
        if (chunk == null) return null;
        final BedrockBlockEntity previous = this.getBlockEntity(blockEntity.position());
        chunk.blockEntities().remove(previous);
        chunk.blockEntities().add(blockEntity);
        return previous;
    }

    /**
     * Hands a kept packet back to the protocol as if the server had just sent it.
     */
    private void handBack(final byte[] packet) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(packet);
        PacketWrapper.create(Types.VAR_INT.readPrimitive(buffer), buffer, this.user()).send(null);
    }

    private record Column(Map<Integer, NativeBlockSection> sections, BedrockChunk chunk) {
    }

}
