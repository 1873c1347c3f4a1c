package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Deque;

import net.draberia.viabedrock.protocol.data.enums.Dimension;

/**
 * Tracks the dimension the player is in and the range of chunks the server has asked the client
 * to load. Chunk packets that arrive outside that range are kept and handed back to the protocol
 * on a later tick, once the range has moved over them.
 */
public class ChunkTracker extends StoredObject {

    /**
     * How many kept chunk packets are handed back per tick, so a large backlog does not hold up
     * the connection's event loop.
     */
    static final int PACKETS_PER_TICK = 8;

    private final Dimension dimension;
    private final ChunksAheadOfCenter chunksAheadOfCenter = new ChunksAheadOfCenter();
    private final Deque<byte[]> loadable = new ArrayDeque<>();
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
     */
    public void setLoadRange(final int centerX, final int centerZ, final int radius) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.rangeMoved = true;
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
            final ByteBuf buffer = Unpooled.wrappedBuffer(this.loadable.poll());
            final PacketWrapper wrapper = PacketWrapper.create(Types.VAR_INT.readPrimitive(buffer), buffer, this.user());
            wrapper.send(null);
        }
        return !this.loadable.isEmpty();
    }

}
